package com.tencent.ysdk.shell.framework.timertask;

/**
 * A task that TaskManager runs every getMyInterval() seconds on the SDK's background thread,
 * first one interval after it is added.
 */
public abstract class BaseTask {

    private final String mName;

    final Runnable mRunner = new Runnable() {
        @Override
        public void run() {
            BaseTask.this.run();
            TaskManager.getInstance().schedule(BaseTask.this, getMyInterval() * 1000L);
        }
    };

    protected BaseTask(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public abstract int getMyInterval();

    public abstract void run();

    /**
     * Runs the task now instead of at its next time; the runs after it keep the interval.
     */
    public void letTaskRunEarly() {
        TaskManager.getInstance().schedule(this, 0);
    }
}

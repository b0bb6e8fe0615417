package com.tencent.ysdk.shell.framework.timertask;

/**
 * A task that TaskManager runs every getMyInterval() seconds on the SDK's background thread,
 * first one interval after it is added.
 */
public abstract class BaseTask {

    private final String mName;
    /**
     * 0 none, 1 an early run is scheduled, 2 it has run; the next regular run sets it back to 0.
     */
    private int mEarlyRun = 0;

    final Runnable mRunner = new Runnable() {
        @Override
        public void run() {
            synchronized (BaseTask.this) {
                mEarlyRun = mEarlyRun == 1 ? 2 : 0;
            }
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
     * Runs the task now instead of at its next time, at most once until its next regular run; the
     * runs after it keep the interval.
     */
    public synchronized void letTaskRunEarly() {
        if (mEarlyRun == 0) {
            mEarlyRun = 1;
            TaskManager.getInstance().schedule(this, 0);
        }
    }
}

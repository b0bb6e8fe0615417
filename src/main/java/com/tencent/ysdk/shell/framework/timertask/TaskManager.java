package com.tencent.ysdk.shell.framework.timertask;

import android.os.Handler;
import android.os.Looper;

import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.libware.file.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * The periodic tasks by name, run on the SDK's background looper. Adding a task replaces the one
 * of the same name.
 */
public class TaskManager {

    private static final TaskManager sInstance = new TaskManager();

    private final Map<String, BaseTask> mTasks = new HashMap<String, BaseTask>();
    private Handler mHandler;

    public static TaskManager getInstance() {
        return sInstance;
    }

    public synchronized void addTask(BaseTask task) {
        removeTask(task.getName());
        mTasks.put(task.getName(), task);
        Logger.d("YSDK_TASK", "add task " + task.getName() + " every " + task.getMyInterval() + "s");
        schedule(task, task.getMyInterval() * 1000L);
    }

    public synchronized void removeTask(String name) {
        BaseTask task = mTasks.remove(name);
        if (task != null) {
            handler().removeCallbacks(task.mRunner);
        }
    }

    public synchronized BaseTask getTaskByName(String name) {
        return mTasks.get(name);
    }

    /**
     * (Re)schedules a task that is still added; a removed one is not run again.
     */
    synchronized void schedule(BaseTask task, long delayMillis) {
        if (mTasks.get(task.getName()) != task) {
            return;
        }
        Handler handler = handler();
        handler.removeCallbacks(task.mRunner);
        handler.postDelayed(task.mRunner, delayMillis);
    }

    private Handler handler() {
        Looper looper = YSDKSystem.getInstance().getLooper(1);
        if (mHandler == null || mHandler.getLooper() != looper) {
            mHandler = new Handler(looper);
        }
        return mHandler;
    }
}

/*
 * Decides whether another app should be woken and, if so, records the attempt and starts a
 * WakeUpTask on the SDK thread manager. wakeUp asks WakeUpTaskParameter.needWakeUp for approval.
 * It then stores the incremented daily count with the current time in shared preferences and
 * starts the task with the configured retry limit. The count is written before the task runs, so
 * an attempt counts even if the wake itself fails.
 */
package com.tencent.ysdk.shell.module.cloud.tasks.wakeup;

import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.libware.thread.YSDKThreadManager;
import com.tencent.ysdk.shell.libware.util.AppSharePreferenceMgr;

public class WakeUpManager
{

    private static final String TAG = "YSDK WakeUp";
    /**
     * Key names exposed for other classes; this class itself only writes the two KEY_LAST_WAKE_*
     * entries.
     */
    public static final String YSDK_WAKE_SWITCH = "YSDK_WAKE_SWITCH";
    public static final String YSDK_WAKE_YYB_MIN_VER = "YSDK_WAKE_YYB_MIN_VER";
    public static final String YSDK_WAKE_TIMES = "YSDK_WAKE_TIMES";
    public static final String YSDK_WAKE_RETRY_TIMES = "YSDK_WAKE_RETRY_TIMES";
    public static final String KEY_LAST_WAKE_TIME_STAMP = "KEY_LAST_WAKE_TIME_STAMP";
    public static final String KEY_LAST_WAKE_COUNT = "KEY_LAST_WAKE_COUNT";

    /**
     * Extras that WakeUpTask puts on its intent and bundle: from is the caller's package name, via
     * is this ysdk marker.
     */
    public static final String KEY_YSDK = "ysdk";
    public static final String KEY_FROM = "from";
    public static final String KEY_VIA = "via";

    public static final int DEFAULT_WAKE_TIMES = 3;
    public static final int DEFAULT_WAKE_RETRY_TIMES = 3;
    public static final int YSDK_WAKE_SWITCH_OPEN = 1;
    public static final int YSDK_WAKE_SWITCH_CLOSE = 0;

    private static volatile WakeUpManager instance;

    /**
     * Fetched once when the singleton is built; wake tasks run on it rather than on the calling
     * thread.
     */
    private YSDKThreadManager threadManager = YSDKThreadManager.getInstance();

    private WakeUpManager()
    {
    }

    public static WakeUpManager getInstance()
    {
        if (instance == null)
        {
            synchronized (WakeUpManager.class)
            {
                if (instance == null)
                {
                    instance = new WakeUpManager();
                }
            }
        }
        return instance;
    }

    public void updateWakeUpInfo(int count)
    {
        Logger.d(TAG, "update wakeUp info " + count);

        // The timestamp and count are always written together in one call.
        AppSharePreferenceMgr.put(KEY_LAST_WAKE_TIME_STAMP, System.currentTimeMillis());
        AppSharePreferenceMgr.put(KEY_LAST_WAKE_COUNT, count);

    }

    public boolean wakeUp(WakeUpTaskParameter wakeUpTaskParameter)
    {

        Logger.d(TAG, "wakeUp");
        if (!wakeUpTaskParameter.needWakeUp())
        {
            return false;
        }
        // getLastWakeCount returns 0 for a count from an earlier day, so the first wake of a new
        // day stores 1, while a count of 2 from today becomes 3.
        int count = wakeUpTaskParameter.getLastWakeCount() + 1;
        updateWakeUpInfo(count);
        wakeUpInner(wakeUpTaskParameter);
        return true;
    }

    /**
     * Public and unchecked: calling it directly skips needWakeUp and leaves the stored count
     * unchanged.
     */
    public void wakeUpInner(WakeUpTaskParameter wakeUpTaskParameter)
    {
        Logger.d(TAG, "wakeUpInner");
        WakeUpTask task = new WakeUpTask(wakeUpTaskParameter.getWakeRetryTimes());
        threadManager.start(task);
    }
}

/*
 * Holds the wake config, the target package's info and the last wake record, and decides from them
 * whether a wake is allowed. needWakeUp checks these in order: the switch is open, the package is
 * installed (its info is non-null), the installed version meets the minimum, and the daily cap is
 * not reached. A record from an earlier day resets the count. getLastWakeCount applies the same
 * day rule, so WakeUpManager can store the next count.
 */
package com.tencent.ysdk.shell.module.cloud.tasks.wakeup;

import android.content.pm.PackageInfo;
import android.os.Build;

import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.libware.util.CommonUtils;

public class WakeUpTaskParameter
{
    private static final String TAG = "YSDK WakeUp parameter";
    private boolean isOpen;
    private int wakeTimes;
    private int wakeRetryTimes;
    private long wakeYybMinVersion;

    /**
     * Null means the target package is not installed, and needWakeUp then refuses.
     */
    private PackageInfo yybPackageInfo;

    private LastWakeUpInfo lastWakeUpInfo;

    public WakeUpTaskParameter(boolean isOpen, int wakeTimes, int wakeRetryTimes,
            long wakeYybMinVersion, PackageInfo packageInfo,
            LastWakeUpInfo lastWakeUpInfo)
    {
        this.isOpen = isOpen;
        this.wakeTimes = wakeTimes;
        this.wakeRetryTimes = wakeRetryTimes;

        this.wakeYybMinVersion = wakeYybMinVersion;
        this.yybPackageInfo = packageInfo;
        this.lastWakeUpInfo = lastWakeUpInfo;
    }

    public int getLastWakeCount()
    {
        // A count stored on an earlier day does not count against today's cap.
        return lastWakeUpInfo == null || !CommonUtils.isToday(lastWakeUpInfo.getLastWakeTimeStamp())
                ? 0 : lastWakeUpInfo.getLastWakeCount();
    }


    public int getWakeRetryTimes()
    {
        return wakeRetryTimes;
    }

    public boolean needWakeUp()
    {
        Logger.d(TAG, "needWakeUp");
        if (!isOpen)
        {
            Logger.d(TAG, "wakeup switch close");
            return false;
        }
        if (yybPackageInfo == null)
        {
            Logger.d(TAG, "my app not install");
            return false;
        }
        long version = 0;
        // getLongVersionCode exists only from API 28; older devices use the int versionCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            version = yybPackageInfo.getLongVersionCode();
        }
        else
        {
            version = yybPackageInfo.versionCode;
        }

        if (version < wakeYybMinVersion)
        {
            Logger.d(TAG, "my app version " + version + " , min version " + wakeYybMinVersion);
            return false;
        }

        // No record means no earlier wake, so the wake is allowed.
        if (lastWakeUpInfo == null)
        {
            return true;
        }

        // A record from an earlier day allows a wake whatever its count.
        if (!CommonUtils.isToday(lastWakeUpInfo.getLastWakeTimeStamp()))
        {
            return true;
        }
        // With wakeTimes 3, today's counts 0, 1 and 2 allow a wake, and 3 refuses it.
        return lastWakeUpInfo.getLastWakeCount() < wakeTimes;
    }
}

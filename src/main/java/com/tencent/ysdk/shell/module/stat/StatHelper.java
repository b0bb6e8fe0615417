/*
 * Formats SDK events as single debug lines under YSDK_STAT, giving the name, flag, message,
 * platform, open id and type, then an optional cost and the params. reportApiEventWithDeviceInfo
 * adds device fields and then calls reportEventData, which writes every line.
 */
package com.tencent.ysdk.shell.module.stat;

import android.os.Build;

import com.tencent.ysdk.shell.libware.file.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Events of the SDK. There is no analytics server here: each event becomes one log line with its
 * name, code and params.
 */
public class StatHelper {

    public static final String LOG_TAG = "YSDK_STAT";

    /**
     * With isEnableTime the line also gives the milliseconds since startTime.
     */
    public static void reportEventData(String eventName, int flag, String msg, int platform, String openId,
                                       Map<String, String> params, long startTime, boolean isEnableTime,
                                       StatConstants.EventType eventType, String extInfo) {
        StringBuilder line = new StringBuilder(eventName);
        line.append(" flag=").append(flag).append(" msg=").append(msg).append(" platform=").append(platform)
                .append(" openid=").append(openId).append(" type=").append(eventType);
        // cost is the current time minus startTime, so a start 1500 ms ago logs cost=1500; a
        // caller that passes false gets no cost field whatever startTime is.
        if (isEnableTime) {
            line.append(" cost=").append(System.currentTimeMillis() - startTime);
        }
        if (params != null) {
            // A TreeMap copy prints the params sorted by key, so the same params always appear in
            // the same order and the caller's map is left as it was; a null key makes TreeMap
            // throw NullPointerException.
            line.append(" params=").append(new TreeMap<String, String>(params));
        }
        Logger.d(LOG_TAG, line.toString());
    }

    /**
     * The same event line, with the device's model and system version added to the params.
     */
    public static void reportApiEventWithDeviceInfo(String eventName, int flag, String msg, int platform, String openId,
                                                    Map<String, String> params, long startTime, boolean isEnableTime) {
        // Copies the params so the caller's map is not changed; null starts from an empty map.
        Map<String, String> all = params == null ? new HashMap<String, String>() : new HashMap<String, String>(params);
        // These two keys overwrite any caller entries of the same names.
        all.put("model", Build.MODEL);
        all.put("osVersion", Build.VERSION.RELEASE);
        reportEventData(eventName, flag, msg, platform, openId, all, startTime, isEnableTime,
                StatConstants.EventType.Default, "");
    }
}

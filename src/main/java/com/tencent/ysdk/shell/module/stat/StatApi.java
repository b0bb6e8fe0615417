/*
 * Gives the statistics code one shared place to read the device id, which is fetched from
 * DeviceUtils.getQImei on every call.
 */
package com.tencent.ysdk.shell.module.stat;

import com.tencent.ysdk.shell.libware.device.DeviceUtils;

public class StatApi {

    private static final StatApi sInstance = new StatApi();

    public static StatApi getInstance() {
        return sInstance;
    }

    /**
     * The device id the requests report.
     */
    public String getIMEI() {
        return DeviceUtils.getQImei();
    }
}

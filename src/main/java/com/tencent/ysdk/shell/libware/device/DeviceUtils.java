package com.tencent.ysdk.shell.libware.device;

import android.content.Context;
import android.provider.Settings;

import com.tencent.ysdk.shell.framework.YSDKSystem;

import java.net.NetworkInterface;

public class DeviceUtils {

    /**
     * The MAC address of wlan0 as "aa:bb:..", or "" where the system gives none.
     */
    public static String getLocalMacAddress(Context context) {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The device's id (ANDROID_ID), "" when there is none.
     */
    public static String getQImei() {
        Context context = YSDKSystem.getInstance().getApplicationContext();
        String id = context == null ? null : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}

/*
 * Checks WeChat login setup when the self-check runs. A WX app id must be configured, and the
 * package's launch activity must exist and use singleTask. Each failure goes to
 * printConfigErrorInfo, and the method always returns normally.
 */
package com.tencent.ysdk.shell.module.user.impl.wx;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.libware.util.YSDKTextUtils;
import com.tencent.ysdk.shell.module.BaseModuleSelfCheck;

/**
 * Checks for WeChat login. Every problem is only logged.
 */
public class WXUserModuleSelfCheck extends BaseModuleSelfCheck {

    public static void checkSDKConfig() {
        if (YSDKTextUtils.ckIsEmpty(YSDKSystem.getInstance().getWXAppId())) {
            printConfigErrorInfo("ysdkconf.ini: WX_APP_ID is not set");
        }
        // WeChat answers by starting the launch activity again; only a singleTask one hands that
        // intent to the running game (onNewIntent).
        Context context = YSDKSystem.getInstance().getApplicationContext();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launch intent there is no activity to inspect, so the launch-mode check is
        // skipped.
        if (launch == null) {
            printConfigErrorInfo("AndroidMainfest: no launch activity");
            return;
        }
        try {
            // Flags 0 asks for no extra metadata; only launchMode and name are used.
            ActivityInfo ai = context.getPackageManager().getActivityInfo(launch.getComponent(), 0);
            if (ai.launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) {
                printConfigErrorInfo("AndroidMainfest: the launchMode of " + ai.name + " should be singleTask, now is:" + ai.launchMode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The launch intent named a component that the package manager could not resolve.
            printConfigErrorInfo("AndroidMainfest: " + launch.getComponent() + " not found");
        }
    }
}

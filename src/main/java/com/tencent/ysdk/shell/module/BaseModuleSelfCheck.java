/*
 * Gives module self checks shared tests of the app's manifest: an activity's declared config
 * changes and theme, and whether an intent reaches a named activity of this app. Each test returns
 * true on a pass. On a fail it writes an error line under YSDK_CHECK, prefixed "* ", instead of
 * stopping, so a subclass can run every test and report all problems in one pass.
 */
package com.tencent.ysdk.shell.module;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.libware.file.Logger;

/**
 * The checks the modules' self checks share. Problems are logged, never thrown.
 */
public class BaseModuleSelfCheck {

    protected static final String TAG = "YSDK_CHECK";

    protected static void printConfigErrorInfo(String message) {
        Logger.e(TAG, "* " + message);
    }

    /**
     * The activity must handle orientation and keyboard changes itself, so a platform's screen
     * is not restarted under the login.
     */
    protected static boolean checkConfigChanges(ActivityInfo ai, String activityName) {
        int needed = ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_KEYBOARD_HIDDEN;
        // Both bits must be set: the masked value must equal the whole pair, so declaring
        // orientation alone still fails.
        if ((ai.configChanges & needed) != needed) {
            printConfigErrorInfo("AndroidMainfest: " + activityName + " should declare configChanges orientation|keyboardHidden");
            return false;
        }
        return true;
    }

    /**
     * The activity must be transparent and without a title bar.
     */
    protected static boolean checkActivityTheme(ActivityInfo ai, String activityName) {
        if (ai.getThemeResource() != android.R.style.Theme_Translucent_NoTitleBar) {
            printConfigErrorInfo("AndroidMainfest: " + activityName + " should use @android:style/Theme.Translucent.NoTitleBar");
            return false;
        }
        return true;
    }

    /**
     * Whether the intent resolves to the named activity of this app.
     */
    protected static boolean queryIntentFilter(Intent intent, String activityName) {
        Context context = YSDKSystem.getInstance().getApplicationContext();
        // Limiting the intent to this app's package keeps other apps' activities out of the query;
        // this changes the caller's intent object.
        intent.setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            // Compares with the activity's full class name as the resolved activity info gives it,
            // so a short name never matches.
            if (activityName.equals(info.activityInfo.name)) {
                return true;
            }
        }
        return false;
    }
}

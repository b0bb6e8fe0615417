/*
 * Detects an Oppo notch through a package-manager system feature. It reads the notch corners from
 * a system property, fetched by reflection on android.os.SystemProperties. The property value is
 * split around a colon into two comma-separated points, which become the rect's corners.
 */
package com.tencent.ysdk.shell.libware.device.notch.brands;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.text.TextUtils;

import com.tencent.ysdk.shell.libware.device.DeviceUtils;
import com.tencent.ysdk.shell.libware.util.CommonUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OppoNotch extends AbstractCommonNotch {

    @Override
    public Rect getNotchRect(Context context) throws ClassNotFoundException,
            NoSuchMethodException, InvocationTargetException,
            InstantiationException, IllegalAccessException {
        final Rect rect;
        final String value = getScreenValue();
        // An empty or null property returns a null rect, which getNotchInfo turns into no notch.
        if (!TextUtils.isEmpty(value)) {
            // Expects the form "a,b:c,d"; a value lacking the colon or a comma throws an index
            // exception, which getNotchInfo catches.
            final String[] sp = value.split(":");
            final String[] sl = sp[0].split(",");
            final String[] sr = sp[1].split(",");

            rect = new Rect();
            final int orientation = DeviceUtils.getOrientation(context);
            // In landscape each pair is read as (x,y); in portrait each pair is swapped. For
            // example, "10,20:30,40" gives left 20, top 10, right 40 and bottom 30 in portrait.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                rect.left = CommonUtils.parseInt(sl[0], 0);
                rect.top = CommonUtils.parseInt(sl[1], 0);
                rect.right = CommonUtils.parseInt(sr[0], 0);
                rect.bottom = CommonUtils.parseInt(sr[1], 0);
            } else {
                // Any other orientation leaves a non-null empty rect, which is reported as a notch
                // of zero size.
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    rect.left = CommonUtils.parseInt(sl[1], 0);
                    rect.top = CommonUtils.parseInt(sl[0], 0);
                    rect.right = CommonUtils.parseInt(sr[1], 0);
                    rect.bottom = CommonUtils.parseInt(sr[0], 0);
                }
            }
        } else {
            rect = null;
        }
        return rect;
    }

    @Override
    public boolean hasNotch(Context context) throws Exception {
        return context
                .getPackageManager()
                .hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    private static String getScreenValue() throws ClassNotFoundException,
            NoSuchMethodException, InstantiationException,
            IllegalAccessException, InvocationTargetException {
        final Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
        final Object mSystemProperties = SystemProperties.newInstance();
        final Method Method_get = SystemProperties.getMethod("get", String.class);
        return (String) Method_get.invoke(mSystemProperties, "ro.oppo.screen.heteromorphism");
    }
}

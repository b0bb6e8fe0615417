/*
 * Detects a Vivo notch by reflectively calling isFeatureSupport on a class loaded by name. It
 * sizes the notch from fixed values scaled by screen density.
 */
package com.tencent.ysdk.shell.libware.device.notch.brands;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class VivoNotch extends AbstractCommonNotch {

    private static final int VIVO_NOTCH_SUPPORT = 0x00000020;

    @Override
    public Rect getNotchRect(Context context) {
        return generateCommonRect(context, getNotchWidth(context), getNotchHeight(context));
    }

    @Override
    public boolean hasNotch(Context context) throws ClassNotFoundException,
            NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // A missing class or method throws here, and getNotchInfo reports that as no notch.
        final Class<?> ftFeature = context.getClassLoader().loadClass("VIVO_NOTCH");
        final Method Method_isFeatureSupport = ftFeature.getMethod("isFeatureSupport", int.class);
        return (boolean) Method_isFeatureSupport.invoke(ftFeature, VIVO_NOTCH_SUPPORT);
    }

    private float getDensity(Context context) {
        final DisplayMetrics dm = context.getResources()
                .getDisplayMetrics();
        return dm.density;
    }

    private int getNotchHeight(Context context) {
        // Scaled by density and truncated to int, so at density 3.0 the height is 81 px.
        return (int) (27 * getDensity(context));
    }

    private int getNotchWidth(Context context) {
        // At density 3.0 this gives 300 px; generateCommonRect then centres that width on the
        // edge.
        return (int) (100 * getDensity(context));
    }
}

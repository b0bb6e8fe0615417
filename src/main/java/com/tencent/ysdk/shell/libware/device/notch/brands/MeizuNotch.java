/*
 * Detects a Meizu notch from a static boolean field of a Flyme class. It sizes the notch from the
 * framework dimension resources fringe_width and fringe_height.
 */
package com.tencent.ysdk.shell.libware.device.notch.brands;

import android.content.Context;
import android.graphics.Rect;

import java.lang.reflect.Field;

public class MeizuNotch extends AbstractCommonNotch {

    @Override
    public Rect getNotchRect(Context context) {
        return generateCommonRect(context, getNotchWidth(context), getNotchHeight(context));
    }

    @Override
    public boolean hasNotch(Context context) throws ClassNotFoundException,
            NoSuchFieldException, IllegalAccessException {
        final Class<?> FlymeFeature = Class.forName("flyme.config.FlymeFeature");
        final Field Field_IS_FRINGE_DEVICE = FlymeFeature.getDeclaredField("IS_FRINGE_DEVICE");
        // A null receiver reads the static field; a null value would fail on unboxing, and
        // getNotchInfo would catch the exception.
        return (Boolean) Field_IS_FRINGE_DEVICE.get(null);
    }

    private int getNotchHeight(Context context) {
        int height = 0;
        final int resourceId = context.getResources()
                .getIdentifier("fringe_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is absent, so the size stays 0 and the centred
        // rect has no area.
        if (resourceId > 0) {
            height = context.getResources()
                    .getDimensionPixelSize(resourceId);
        }
        return height;
    }

    private int getNotchWidth(Context context) {
        int width = 0;
        final int resourceId = context.getResources()
                .getIdentifier("fringe_width", "dimen", "android");
        if (resourceId > 0) {
            width = context.getResources()
                    .getDimensionPixelSize(resourceId);
        }
        return width;
    }
}

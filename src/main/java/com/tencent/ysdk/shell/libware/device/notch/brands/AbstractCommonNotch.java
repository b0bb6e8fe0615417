/*
 * Shared base for brand notch handlers: subclasses report whether a notch exists and where it is,
 * and getNotchInfo turns those answers into one cached NotchInfo. generateCommonRect builds a rect
 * of a given size, centred on the screen edge for the current orientation.
 */
package com.tencent.ysdk.shell.libware.device.notch.brands;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;

import com.tencent.ysdk.shell.libware.device.DeviceUtils;
import com.tencent.ysdk.shell.libware.device.notch.INotch;
import com.tencent.ysdk.shell.libware.device.notch.NotchInfo;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.libware.ui.ViewUtils;

public abstract class AbstractCommonNotch implements INotch {

    public static final String TAG = "AbstractCommonNotch";

    public NotchInfo mNotchInfo;

    public abstract Rect getNotchRect(Context context) throws Exception;

    public abstract boolean hasNotch(Context context) throws Exception;

    /**
     * In portrait it centres a w by h box on the top edge; for example, a width of 1080 with w 300
     * and h 81 gives left 390, right 690 and bottom 81. In landscape the box sits on the left
     * edge, centred vertically. Any other orientation yields an empty rect.
     */
    public Rect generateCommonRect(Context context, int w, int h) {
        final int orientation = DeviceUtils.getOrientation(context);
        final int sw = ViewUtils.getScreenWidth(context);
        final int sh = ViewUtils.getScreenHeight(context);
        final Rect rect = new Rect();
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT: {
                rect.left = (sw - w) / 2;
                rect.top = 0;
                rect.right = rect.left + w;
                rect.bottom = h;
                break;
            }
            case Configuration.ORIENTATION_LANDSCAPE: {
                rect.left = 0;
                rect.top = (sh - h) / 2;
                rect.right = w;
                rect.bottom = rect.top + h;
                break;
            }
            default: {
                break;
            }
        }
        return rect;
    }

    @Override
    public NotchInfo getNotchInfo(Context context) {
        // The result is computed once and kept, so later calls return the first answer, even if
        // the orientation has changed or that first attempt failed.
        if (mNotchInfo != null) {
            return mNotchInfo;
        }
        try {
            if (!hasNotch(context)) {
                mNotchInfo = new NotchInfo();
            } else {
                final Rect notchRect = getNotchRect(context);
                mNotchInfo = new NotchInfo(notchRect);
            }
        } catch (Exception e) {
            // Any exception from the subclass probes, such as a missing vendor class, is logged
            // and reported as no notch.
            Logger.e(TAG, e);
            mNotchInfo = new NotchInfo();
        }
        return mNotchInfo;
    }
}

/*
 * Detects a Huawei notch by reflectively calling methods of the vendor class HwNotchSizeUtil,
 * loaded through the context's class loader. It then centres a rect of the reported size on the
 * screen edge.
 */
package com.tencent.ysdk.shell.libware.device.notch.brands;

import android.content.Context;
import android.graphics.Rect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HuaweiNotch extends AbstractCommonNotch {

    @Override
    public Rect getNotchRect(Context context) throws ClassNotFoundException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {
        final int[] sizes = getNotchSize(context);
        // A null size array still yields a non-null rect of zero size, so NotchInfo then reports a
        // notch with an empty rect.
        if (sizes == null) {
            return generateCommonRect(context, 0, 0);
        }
        // Element 0 is used as the width along X and element 1 as the height along Y.
        return generateCommonRect(context, sizes[0], sizes[1]);
    }

    @Override
    public boolean hasNotch(Context context) throws ClassNotFoundException,
            NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // Any failure to load the class or find the method propagates, and getNotchInfo turns it
        // into no notch.
        final Class<?> HwNotchSizeUtil = context.getClassLoader()
                .loadClass("com.huawei.android.util.HwNotchSizeUtil");
        final Method Method_hasNotchInScreen = HwNotchSizeUtil.getMethod("hasNotchInScreen");
        return (boolean) Method_hasNotchInScreen.invoke(HwNotchSizeUtil);
    }

    /**
     * 返回手机刘海在X轴上的宽度，以及在Y轴上的高度
     */
    private int[] getNotchSize(Context context) throws ClassNotFoundException,
            NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        int[] ret = null;
        final Class<?> HwNotchSizeUtil = context.getClassLoader()
                .loadClass("com.huawei.android.util.HwNotchSizeUtil");
        final Method Method_getNotchSize = HwNotchSizeUtil.getMethod("getNotchSize");
        ret = (int[]) Method_getNotchSize.invoke(HwNotchSizeUtil);
        return ret;
    }
}

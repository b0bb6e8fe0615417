/*
 * Picks and hands out the notch handler for the running device. getDeviceNotch asks RomUtils about
 * the ROM in a fixed order (Huawei, Meizu, Oppo, Vivo, Xiaomi) and falls back to DefaultNotch.
 * getAndroidPNotch returns the AndroidPNotch handler, which getDeviceNotch never selects. Every
 * getter keeps one instance per handler class in the shared static map, keyed by class name, so
 * repeated calls return the same object and any state it holds.
 */
package com.tencent.ysdk.shell.libware.device.notch;

import com.tencent.ysdk.shell.libware.device.RomUtils;
import com.tencent.ysdk.shell.libware.device.notch.brands.AndroidPNotch;
import com.tencent.ysdk.shell.libware.device.notch.brands.DefaultNotch;
import com.tencent.ysdk.shell.libware.device.notch.brands.HuaweiNotch;
import com.tencent.ysdk.shell.libware.device.notch.brands.MeizuNotch;
import com.tencent.ysdk.shell.libware.device.notch.brands.OppoNotch;
import com.tencent.ysdk.shell.libware.device.notch.brands.VivoNotch;
import com.tencent.ysdk.shell.libware.device.notch.brands.XiaomiNotch;

import java.util.HashMap;
import java.util.Map;

public class NotchFactory {

    /**
     * Private, so the class is used only through its static getters.
     */
    private NotchFactory() {
    }

    /**
     * @return 手机 SDK 版本等于或高于 Android P 对刘海的适配兼容方案
     */
    public static INotch getAndroidPNotch() {
        // Creates the AndroidPNotch handler on the first call, stores it, and returns that same
        // cached instance on every later call.
        if (sINotchMap.containsKey(ANDROID_P_NOTCH)) {
            return sINotchMap.get(ANDROID_P_NOTCH);
        } else {
            final AndroidPNotch instance = new AndroidPNotch();
            sINotchMap.put(ANDROID_P_NOTCH, instance);
            return instance;
        }
    }

    static {
        sINotchMap = new HashMap<String, INotch>();
    }

    /**
     * Has no initializer: static setup runs in textual order, so adding one here would run after
     * the static block above and replace the map it created.
     */
    private static Map<String, INotch> sINotchMap;

    /**
     * Keys are fully qualified class names, so each handler class has exactly one slot in the map.
     */
    private static final String HW_NOTCH = HuaweiNotch.class.getName();

    private static final String MZ_NOTCH = MeizuNotch.class.getName();

    private static final String OP_NOTCH = OppoNotch.class.getName();

    private static final String VO_NOTCH = VivoNotch.class.getName();

    private static final String XM_NOTCH = XiaomiNotch.class.getName();

    private static final String DEFAULT_NOTCH = DefaultNotch.class.getName();

    private static final String ANDROID_P_NOTCH = AndroidPNotch.class.getName();

    public static INotch getDeviceNotch() {
        INotch notch;
        // The first matching brand wins, so a ROM that RomUtils reports as two brands gets the
        // earlier one in this chain.
        if (RomUtils.isHuawei()) {
            notch = getHWNotch();
        } else if (RomUtils.isMeizu()) {
            notch = getMeizuNotch();
        } else if (RomUtils.isOppo()) {
            notch = getOppoNotch();
        } else if (RomUtils.isVivo()) {
            notch = getVivoNotch();
        } else if (RomUtils.isXiaomi()) {
            notch = getXiaomiNotch();
        } else {
            // Devices matching no listed brand all share one cached DefaultNotch.
            if (sINotchMap.containsKey(DEFAULT_NOTCH)) {
                notch = sINotchMap.get(DEFAULT_NOTCH);
            } else {
                notch = new DefaultNotch();
                sINotchMap.put(DEFAULT_NOTCH, notch);
            }
        }
        return notch;
    }

    private static INotch getHWNotch() {
        // Same create-once-then-cache pattern as the other brand getters, with a key per brand.
        if (sINotchMap.containsKey(HW_NOTCH)) {
            return sINotchMap.get(HW_NOTCH);
        } else {
            final HuaweiNotch instance = new HuaweiNotch();
            sINotchMap.put(HW_NOTCH, instance);
            return instance;
        }
    }

    private static INotch getMeizuNotch() {
        if (sINotchMap.containsKey(MZ_NOTCH)) {
            return sINotchMap.get(MZ_NOTCH);
        } else {
            final MeizuNotch instance = new MeizuNotch();
            sINotchMap.put(MZ_NOTCH, instance);
            return instance;
        }
    }

    private static INotch getOppoNotch() {
        if (sINotchMap.containsKey(OP_NOTCH)) {
            return sINotchMap.get(OP_NOTCH);
        } else {
            final OppoNotch instance = new OppoNotch();
            sINotchMap.put(OP_NOTCH, instance);
            return instance;
        }
    }

    private static INotch getVivoNotch() {
        if (sINotchMap.containsKey(VO_NOTCH)) {
            return sINotchMap.get(VO_NOTCH);
        } else {
            final VivoNotch instance = new VivoNotch();
            sINotchMap.put(VO_NOTCH, instance);
            return instance;
        }
    }

    private static INotch getXiaomiNotch() {
        if (sINotchMap.containsKey(XM_NOTCH)) {
            return sINotchMap.get(XM_NOTCH);
        } else {
            final XiaomiNotch instance = new XiaomiNotch();
            sINotchMap.put(XM_NOTCH, instance);
            return instance;
        }
    }
}

package com.tencent.ysdk.framework.common;

/**
 * The account platforms. val is the number used in results and requests; pfStr names the
 * platform in a request's platform parameter, platformStr in logs and as the login half of it.
 */
public enum ePlatform {
    None(0, "desktop_m", "none"),
    QQ(1, "qq_m", "qq"),
    WX(2, "wechat_m", "wx"),
    Guest(7, "guest_m", "guest");

    private final int mVal;
    private final String mPfStr;
    private final String mPlatformStr;

    ePlatform(int val, String pfStr, String platformStr) {
        mVal = val;
        mPfStr = pfStr;
        mPlatformStr = platformStr;
    }

    public int val() {
        return mVal;
    }

    public String pfStr() {
        return mPfStr;
    }

    public String platformStr() {
        return mPlatformStr;
    }

    /**
     * An unknown value gives None.
     */
    public static ePlatform getEnum(int val) {
        for (ePlatform platform : values()) {
            if (platform.mVal == val) {
                return platform;
            }
        }
        return None;
    }
}

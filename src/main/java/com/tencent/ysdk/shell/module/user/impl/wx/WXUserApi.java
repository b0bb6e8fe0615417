/*
 * Keeps one process-wide WXUserApi around a WXUserModule. init replaces it with a freshly
 * initialised one, getInstance creates one lazily without initModule, and getWXApi exposes the
 * module's platform object.
 */
package com.tencent.ysdk.shell.module.user.impl.wx;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.ysdk.shell.module.user.impl.UserInnerApi;

/**
 * The WeChat login module of the SDK.
 */
public class WXUserApi extends UserInnerApi<WXUserModule> {

    private static WXUserApi sInstance;

    private WXUserApi() {
        super(new WXUserModule());
    }

    /**
     * Sets up a new WeChat module.
     */
    public static synchronized void init() {
        sInstance = new WXUserApi();
        sInstance.initModule();
    }

    public static synchronized WXUserApi getInstance() {
        if (sInstance == null) {
            sInstance = new WXUserApi();
        }
        return sInstance;
    }

    public IWXAPI getWXApi() {
        // The cast must match what WXUserModule.getPlatformObject returns, or it throws
        // ClassCastException.
        return (IWXAPI) mModule.getPlatformObject();
    }
}

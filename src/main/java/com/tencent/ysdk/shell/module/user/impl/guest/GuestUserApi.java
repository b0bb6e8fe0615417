/*
 * Keeps one process-wide GuestUserApi around a GuestUserModule. init always builds a fresh
 * instance and runs initModule on it, while getInstance only creates an instance when none exists
 * and never calls initModule.
 */
package com.tencent.ysdk.shell.module.user.impl.guest;

import com.tencent.ysdk.shell.module.user.impl.UserInnerApi;

/**
 * The guest login module of the SDK.
 */
public class GuestUserApi extends UserInnerApi<GuestUserModule> {

    private static GuestUserApi sInstance;

    private GuestUserApi() {
        super(new GuestUserModule());
    }

    /**
     * Sets up a new guest module.
     */
    public static synchronized void init() {
        sInstance = new GuestUserApi();
        sInstance.initModule();
    }

    public static synchronized GuestUserApi getInstance() {
        if (sInstance == null) {
            sInstance = new GuestUserApi();
        }
        return sInstance;
    }
}

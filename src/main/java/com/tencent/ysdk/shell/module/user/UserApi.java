/*
 * Holds the shared UserModule and the list of internal login listeners. init always replaces the
 * module with a new one that has been set up, while getInstance creates one lazily without calling
 * its init. The listener list is copy-on-write, so listeners can be added or removed while a
 * result is being delivered without disturbing the loop over them.
 */
package com.tencent.ysdk.shell.module.user;

import com.tencent.ysdk.shell.module.user.impl.UserModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user module of the SDK, and the SDK's own listeners of login results (they hear a result
 * before the game does, and hear logouts too).
 */
public class UserApi {

    private static UserModule sInstance;
    private static final List<UserInnerLoginListener> sInnerLoginListeners = new CopyOnWriteArrayList<UserInnerLoginListener>();

    /**
     * Sets up a new user module; the platform modules must be set up before.
     */
    public static synchronized void init() {
        sInstance = new UserModule();
        sInstance.init();
    }

    public static synchronized UserModule getInstance() {
        if (sInstance == null) {
            // A module made here has not been through init, so it is not the same as one made by
            // UserApi.init.
            sInstance = new UserModule();
        }
        return sInstance;
    }

    public static List<UserInnerLoginListener> getInnerLoginListener() {
        return sInnerLoginListeners;
    }
}

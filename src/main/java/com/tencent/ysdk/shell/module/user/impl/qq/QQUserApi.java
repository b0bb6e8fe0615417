/*
 * Keeps one process-wide QQUserApi around a QQUserModule. init replaces it with a freshly
 * initialised one, and getInstance creates one lazily without initModule. getQQApi exposes the
 * module's Tencent object.
 */
package com.tencent.ysdk.shell.module.user.impl.qq;

import com.tencent.tauth.Tencent;
import com.tencent.ysdk.shell.module.user.impl.UserInnerApi;

/**
 * The QQ login module of the SDK.
 */
public class QQUserApi extends UserInnerApi<QQUserModule> {

    private static QQUserApi sInstance;

    private QQUserApi() {
        super(new QQUserModule());
    }

    /**
     * Sets up a new QQ module.
     */
    public static synchronized void init() {
        sInstance = new QQUserApi();
        sInstance.initModule();
    }

    public static synchronized QQUserApi getInstance() {
        if (sInstance == null) {
            sInstance = new QQUserApi();
        }
        return sInstance;
    }

    public Tencent getQQApi() {
        // Null when the module's init has not run or found no QQ app id, because getPlatformObject
        // returns mTencent as it stands.
        return (Tencent) mModule.getPlatformObject();
    }
}

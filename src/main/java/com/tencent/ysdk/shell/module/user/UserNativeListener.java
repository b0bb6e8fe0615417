/*
 * Declares native entry points through which login, relation and wake-up results reach a C++ game.
 * The methods have no Java body; they bind to functions in the game's loaded native library.
 */
package com.tencent.ysdk.shell.module.user;

import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;

/**
 * The native (C++) game's receivers of the results, used when the game set no UserListener.
 * Without the game's native library a call throws UnsatisfiedLinkError.
 */
public class UserNativeListener {
    public static native void OnLoginNotify(UserLoginRet ret);

    public static native void OnRelationNotify(UserRelationRet ret);

    public static native void OnWakeupNotify(WakeupRet ret);
}

package com.tencent.ysdk.module.user;

/**
 * The game's receiver of login, user info and wake-up results, called on the UI thread.
 */
public interface UserListener {
    void OnLoginNotify(UserLoginRet ret);

    void OnRelationNotify(UserRelationRet ret);

    void OnWakeupNotify(WakeupRet ret);
}

/*
 * Callback that an internal SDK part adds to UserApi's listener list to receive each login result.
 */
package com.tencent.ysdk.shell.module.user;

import com.tencent.ysdk.module.user.UserLoginRet;

public interface UserInnerLoginListener {
    void OnLoginNotify(UserLoginRet ret);
}

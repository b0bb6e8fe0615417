/*
 * Carries a WeChat login's tokens alongside the shared UserLoginRet fields and fills them from a
 * WXUserLoginResponse. parseWXLoginResponse turns the server's relative lifetimes into absolute
 * expiry seconds and keeps existing tokens when the answer has none. It always overwrites ret,
 * flag, msg and the pf, nickname and register-channel fields.
 */
package com.tencent.ysdk.shell.module.user.impl.wx;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.shell.libware.util.YSDKTextUtils;
import com.tencent.ysdk.shell.module.user.impl.wx.request.WXUserLoginResponse;

/**
 * A WeChat login: the tokens with their expiry times (seconds since the epoch) and, before the
 * code is exchanged, the code.
 */
public class WXUserLoginRet extends UserLoginRet {
    public String access_token = "";
    public long access_token_expire = 0;
    public String refresh_token = "";
    public long refresh_token_expire = 0;
    public String wx_code = "";

    public WXUserLoginRet() {
        // Set here so that even an empty record reports the WeChat platform.
        platform = ePlatform.WX.val();
    }

    /**
     * Takes the server's answer; tokens and open id it leaves out stay as they are. Lifetimes are
     * given in seconds, the defaults of WXUserModule where the answer has none.
     */
    public void parseWXLoginResponse(WXUserLoginResponse response) {
        // One timestamp for both tokens, so tokens given in the same answer expire relative to the
        // same moment.
        long now = System.currentTimeMillis() / 1000;
        ret = response.ret;
        flag = response.flag;
        msg = response.msg;
        platform = ePlatform.WX.val();
        if (!YSDKTextUtils.ckIsEmpty(response.openid)) {
            open_id = response.openid;
        }
        if (!YSDKTextUtils.ckIsEmpty(response.accessToken)) {
            access_token = response.accessToken;
            // With now 1000 and accessTokenExpire 7200, the expiry becomes 8200; a lifetime of 0
            // or less falls back to WXUserModule's default.
            access_token_expire = now + (response.accessTokenExpire > 0
                    ? response.accessTokenExpire : WXUserModule.DEFAULT_WX_ACCESS_TOKEN_EXPIRATION);
        }
        if (!YSDKTextUtils.ckIsEmpty(response.refreshToken)) {
            refresh_token = response.refreshToken;
            refresh_token_expire = now + (response.refreshTokenExpire > 0
                    ? response.refreshTokenExpire : WXUserModule.DEFAULT_WX_REFRESH_TOKEN_EXPIRATION);
        }
        // Unlike the tokens, these are overwritten unconditionally, so an answer without them
        // replaces earlier values.
        pf = response.pf;
        pf_key = response.pfKey;
        nick_name = response.nickName;
        setRegChannel(response.regChannel);
        setUserType(response.first);
    }

    @Override
    public String toString() {
        // Adds only the expiry times and wx_code to the base text, not the token values.
        return "WXUserLoginRet : \n" + super.toString() + "access_token_expire : " + access_token_expire
                + "\nrefresh_token_expire : " + refresh_token_expire + "\nwx_code : " + wx_code + "\n";
    }
}

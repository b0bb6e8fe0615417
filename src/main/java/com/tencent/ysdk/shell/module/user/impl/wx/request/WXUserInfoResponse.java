/*
 * Parses the WeChat user-info answer into a UserInnerPersonInfo. When the answer succeeds, it also
 * writes that person to the local cache as a side effect of parsing.
 */
package com.tencent.ysdk.shell.module.user.impl.wx.request;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.shell.framework.request.HttpResponse;
import com.tencent.ysdk.shell.libware.util.SafeJSONObject;
import com.tencent.ysdk.shell.module.user.impl.UserInnerPersonInfo;
import com.tencent.ysdk.shell.module.user.impl.wx.db.WXUserTableModel;

/**
 * The WeChat user's info. A successful answer is also kept in the local cache, which a later
 * query falls back on when the server refuses the token.
 */
public class WXUserInfoResponse extends HttpResponse {
    public UserInnerPersonInfo userInfo;

    @Override
    public void parseJson(SafeJSONObject json) {
        parseBaseJson(json);
        // A non-zero ret leaves userInfo null and writes nothing to the cache, so callers must
        // check ret or null before using userInfo.
        if (ret != 0) {
            return;
        }
        userInfo = new UserInnerPersonInfo();
        userInfo.openId = json.optString("openid");
        userInfo.nickName = json.optString("nickname");
        userInfo.gender = json.optString("gender");
        userInfo.province = json.optString("province");
        userInfo.city = json.optString("city");
        userInfo.country = json.optString("country");
        userInfo.setPicURLs(ePlatform.WX, json.optString("picture"));
        // This runs on every successful parse. Its boolean result is ignored, so a failed write
        // still leaves userInfo set.
        WXUserTableModel.savePersonInfo(userInfo);
    }

    @Override
    public String toString() {
        // The person is appended only when it was parsed; a failed answer prints only the base
        // part.
        return super.toString() + (userInfo == null ? "" : "&" + userInfo);
    }
}

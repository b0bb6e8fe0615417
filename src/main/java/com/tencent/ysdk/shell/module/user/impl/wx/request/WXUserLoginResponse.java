/*
 * Maps the short JSON keys of a WeChat login answer (atk, rtk and their _expire values) onto named
 * fields after the base fields are parsed.
 */
package com.tencent.ysdk.shell.module.user.impl.wx.request;

import com.tencent.ysdk.shell.framework.request.HttpResponse;
import com.tencent.ysdk.shell.libware.util.SafeJSONObject;

import org.json.JSONObject;

/**
 * The server's answer to a WeChat code exchange or token check: the tokens with their lifetimes
 * in seconds, and the anti-addiction data of the login.
 */
public class WXUserLoginResponse extends HttpResponse {
    /**
     * Until parseJson runs, the strings are empty and the numbers zero, never null.
     */
    public String openid = "";
    public String accessToken = "";
    public long accessTokenExpire = 0;
    public String refreshToken = "";
    public long refreshTokenExpire = 0;
    public String pf = "";
    public String pfKey = "";
    public String nickName = "";
    public String regChannel = "";
    public int first = 0;
    /**
     * judgeLoginData and visitorLoginData are the only fields with no non-null starting value.
     */
    public JSONObject judgeLoginData;
    public JSONObject visitorLoginData;

    @Override
    public void parseJson(SafeJSONObject json) {
        // The fields below are read whatever ret holds, so a failed answer still replaces the
        // defaults with whatever its JSON carries.
        parseBaseJson(json);
        openid = json.optString("openid");
        accessToken = json.optString("atk");
        accessTokenExpire = json.optLong("atk_expire");
        refreshToken = json.optString("rtk");
        refreshTokenExpire = json.optLong("rtk_expire");
        pf = json.optString("pf");
        pfKey = json.optString("pfkey");
        nickName = json.optString("nickname");
        regChannel = json.optString("regChannel");
        first = json.optInt("first");
        judgeLoginData = json.optJSONObject("judge_login");
        visitorLoginData = json.optJSONObject("visitor_login");
    }

    @Override
    public String toString() {
        // Only openid and first are printed; the tokens stay out of the log string.
        return super.toString() + "&openid=" + openid + "&first=" + first;
    }
}

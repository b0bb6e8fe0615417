/*
 * Parses the server's answer to a guest login. parseBaseJson handles the shared fields first, then
 * each guest field is copied from its JSON key. The judge_login and visitor_login objects are kept
 * private and handed out through getters. Until parseJson runs, those two are null, the strings
 * are empty and first is 0.
 */
package com.tencent.ysdk.shell.module.user.impl.guest.request;

import com.tencent.ysdk.shell.framework.request.HttpResponse;
import com.tencent.ysdk.shell.libware.util.SafeJSONObject;

import org.json.JSONObject;

/**
 * The server's answer to a guest login: the guest's open id and pay token, and the login's
 * anti-addiction data.
 */
public class GuestUserLoginResponse extends HttpResponse {
    public String openid = "";
    public String pay_token = "";
    public String pf = "";
    public String pfKey = "";
    public String regChannel = "";
    public int first = 0;
    private JSONObject mJudgeLoginData;
    private JSONObject mVisitorLoginData;

    @Override
    public void parseJson(SafeJSONObject json) {
        parseBaseJson(json);
        openid = json.optString("openid");
        pay_token = json.optString("pay_token");
        pf = json.optString("pf");
        // The JSON key is the lowercase pfkey, not pfKey.
        pfKey = json.optString("pfkey");
        regChannel = json.optString("regChannel");
        first = json.optInt("first");
        mJudgeLoginData = json.optJSONObject("judge_login");
        mVisitorLoginData = json.optJSONObject("visitor_login");
    }

    public JSONObject getJudgeLoginData() {
        return mJudgeLoginData;
    }

    public JSONObject getVisitorLoginData() {
        return mVisitorLoginData;
    }
}

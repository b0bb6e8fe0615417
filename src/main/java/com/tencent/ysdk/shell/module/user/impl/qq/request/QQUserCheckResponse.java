/*
 * Parses the server's answer to a QQ token check. parseBaseJson handles the shared fields, then
 * pf, pfkey, nickname, regChannel and first are copied. The two anti-addiction objects are public
 * fields that QQUserModule hands to AntiAddictionApi.
 */
package com.tencent.ysdk.shell.module.user.impl.qq.request;

import com.tencent.ysdk.shell.framework.request.HttpResponse;
import com.tencent.ysdk.shell.libware.util.SafeJSONObject;

import org.json.JSONObject;

/**
 * The server's answer to a QQ token check, with the login's anti-addiction data.
 */
public class QQUserCheckResponse extends HttpResponse {
    public String pf = "";
    public String pfKey = "";
    public String nick_name = "";
    public String regChannel = "";
    public int first = 0;
    public JSONObject judgeLoginData;
    public JSONObject visitorLoginData;

    @Override
    public void parseJson(SafeJSONObject json) {
        parseBaseJson(json);
        pf = json.optString("pf");
        // The JSON keys are the lowercase pfkey and nickname.
        pfKey = json.optString("pfkey");
        nick_name = json.optString("nickname");
        regChannel = json.optString("regChannel");
        first = json.optInt("first");
        judgeLoginData = json.optJSONObject("judge_login");
        visitorLoginData = json.optJSONObject("visitor_login");
    }
}

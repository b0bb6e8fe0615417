package com.tencent.ysdk.shell.framework.request;

import com.tencent.ysdk.shell.libware.util.SafeJSONObject;

/**
 * A server reply: ret 0 is a success, flag the server's code, msg its text. A reply without ret
 * counts as a failure.
 */
public abstract class HttpResponse {

    public int ret = -1;
    public int flag = -1;
    public String msg = "";

    /**
     * Reads this reply's own fields; it calls parseBaseJson for the common ones.
     */
    public abstract void parseJson(SafeJSONObject json);

    public void parseBaseJson(SafeJSONObject json) {
        ret = json.optInt("ret", -1);
        flag = json.optInt("flag", ret);
        msg = json.optString("msg");
    }

    public void parseSuccessResponse(int statusCode, SafeJSONObject json) {
        parseJson(json);
    }

    /**
     * No reply, or not a JSON 200: ret -1, the HTTP status (-1 without one) as flag.
     */
    public void parseFailureResponse(int statusCode, String response) {
        ret = -1;
        flag = statusCode;
        msg = response == null ? "" : response;
    }

    @Override
    public String toString() {
        return "ret=" + ret + "&flag=" + flag + "&msg=" + msg;
    }
}

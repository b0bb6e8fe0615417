/*
 * Reads the QR-code login signature after the base fields. signature starts empty and is replaced
 * by what optString gives for its key, even when ret is non-zero.
 */
package com.tencent.ysdk.shell.module.user.impl.wx.request;

import com.tencent.ysdk.shell.framework.request.HttpResponse;
import com.tencent.ysdk.shell.libware.util.SafeJSONObject;

/**
 * The server's signature of a QR-code login, which the QR code carries.
 */
public class WXUserScanForloginResponse extends HttpResponse {
    public String signature = "";

    @Override
    public void parseJson(SafeJSONObject json) {
        parseBaseJson(json);
        signature = json.optString("signature");
    }
}

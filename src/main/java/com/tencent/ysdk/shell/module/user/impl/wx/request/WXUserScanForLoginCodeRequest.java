/*
 * Builds the request for the WeChat scan-code login endpoint from an open app id, scope and nonce,
 * plus the shared WX base parameters. The public fields are read when getUrl runs, so changes made
 * after construction still reach the URL. A single try block covers the whole URL build, so any
 * failure yields an empty string. Each callback wraps the reply in a WXUserScanForloginResponse
 * for the optional handler.
 */
package com.tencent.ysdk.shell.module.user.impl.wx.request;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.shell.framework.request.HttpRequest;
import com.tencent.ysdk.shell.framework.request.HttpResponseHandler;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.libware.util.SafeJSONObject;

import java.net.URLEncoder;

public class WXUserScanForLoginCodeRequest extends HttpRequest
{
    private static final String PATH = "/auth/wx_scan_code_login";
    private static final String PARAM_WX_APPID = "appid";
    private static final String PARAM_OPEN_APPID = "openappid";
    private static final String PARAM_SCOPE = "scope";
    private static final String PARAM_NONCESTR = "noncestr";
    private static final String PARAM_TIME_STAMP = "timestamp";

    // 微信的AppId
    public String appid;
    // 要登录的平台AppId
    public String openappid;
    /**
     * Only this value is URL-encoded when the query is built.
     */
    public String scope;
    //随机
    public String noncestr;
    //时间戳
    public String timestamp;
    private HttpResponseHandler<WXUserScanForloginResponse> mResponseHandler;

    public WXUserScanForLoginCodeRequest(String appid, String openappid, String scope, String noncestr,
            String timestamp, HttpResponseHandler<WXUserScanForloginResponse> responseHandler)
    {
        super(PATH);

        this.appid = appid;
        this.openappid = openappid;
        this.scope = scope;
        this.noncestr = noncestr;
        this.timestamp = timestamp;

        mResponseHandler = responseHandler;
        reportIMEI = true;
    }

    @Override
    public String getUrl()
    {
        try
        {
            StringBuilder params = new StringBuilder();
            params.append("?");
            params.append(PARAM_OPEN_APPID).append("=").append(openappid);
            params.append("&");
            // URLEncoder applies form encoding in UTF-8, so a space becomes "+". A null scope
            // makes it throw NullPointerException, which the catch below turns into an empty URL.
            params.append(PARAM_SCOPE).append("=").append(URLEncoder.encode(scope, "UTF-8"));
            params.append("&");
            params.append(PARAM_NONCESTR).append("=").append(noncestr);

            // Logs the query before the base parameters are appended, so the logged text never
            // contains them.
            Logger.d(params.toString());
            String keyString = getBaseParams(ePlatform.WX, "");
            params.append(keyString);

            return getBaseUrl() + params.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.e("YSDK_DOCTOR", "获取URL通用参数异常");
            // Covers both an encoding failure and a failure in getBaseParams, so callers always
            // get either a full URL or an empty string.
            return "";
        }
    }

    @Override
    public void onRequestFailure(int statusCode, String data)
    {
        WXUserScanForloginResponse response = new WXUserScanForloginResponse();
        response.parseFailureResponse(statusCode, data);

        if (mResponseHandler != null)
        {
            mResponseHandler.onResponse(response);
        }
    }

    @Override
    public void onRequestSuccess(int statusCode, SafeJSONObject data)
    {
        WXUserScanForloginResponse response = new WXUserScanForloginResponse();
        response.parseSuccessResponse(statusCode, data);

        if (mResponseHandler != null)
        {
            mResponseHandler.onResponse(response);
        }

    }

}

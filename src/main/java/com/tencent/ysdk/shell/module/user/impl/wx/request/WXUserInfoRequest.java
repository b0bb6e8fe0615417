/*
 * Fetches the WeChat user profile from the relation user-info endpoint. The constructor stores the
 * openid, access token and an optional handler. getUrl puts only the encoded access token into its
 * own query and passes the openid to getBaseParams along with the WX platform. Each callback wraps
 * the reply in a WXUserInfoResponse and forwards it.
 */
package com.tencent.ysdk.shell.module.user.impl.wx.request;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.shell.framework.request.HttpRequest;
import com.tencent.ysdk.shell.framework.request.HttpResponseHandler;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.libware.util.SafeJSONObject;
import com.tencent.ysdk.shell.libware.util.YSDKURLUtils;

public class WXUserInfoRequest extends HttpRequest
{
    private static final String PATH = "/relation/wx_userinfo";
    private static final String PARAM_ACCESS_TOKEN = "atk";
    private String mAccessToken = "";
    private String mOpenId = "";
    private HttpResponseHandler<WXUserInfoResponse> mResponseHandler;

    public WXUserInfoRequest(String openId, String accessToken, HttpResponseHandler<WXUserInfoResponse> responseHandler)
    {
        super(PATH);

        mOpenId = openId;
        mAccessToken = accessToken;
        mResponseHandler = responseHandler;
    }

    @Override
    public String getUrl()
    {
        StringBuilder params = new StringBuilder();
        params.append("?");
        params.append(PARAM_ACCESS_TOKEN).append("=").append(YSDKURLUtils.getUrlEncodeValue(mAccessToken));
        String keyString;
        try
        {
            keyString = getBaseParams(ePlatform.WX, mOpenId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.e("YSDK_DOCTOR", "获取URL通用参数异常");
            // The caller gets an empty string rather than a URL without the base parameters.
            return "";
        }
        params.append(keyString);

        return getBaseUrl() + params.toString();
    }

    @Override
    public void onRequestFailure(int statusCode, String data)
    {
        WXUserInfoResponse response = new WXUserInfoResponse();
        response.parseFailureResponse(statusCode, data);
        if (mResponseHandler != null)
        {
            mResponseHandler.onResponse(response);
        }

    }

    @Override
    public void onRequestSuccess(int statusCode, SafeJSONObject data)
    {
        WXUserInfoResponse response = new WXUserInfoResponse();
        response.parseSuccessResponse(statusCode, data);
        if (mResponseHandler != null)
        {
            mResponseHandler.onResponse(response);
        }
    }
}

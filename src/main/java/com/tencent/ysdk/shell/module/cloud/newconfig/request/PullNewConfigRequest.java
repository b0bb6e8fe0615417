/*
 * Builds the request for the newer config endpoint and forwards its outcome to a handler. getUrl
 * sends the id from getQQAppId as openappid, plus base parameters derived from the stored login
 * record's platform and open id. Success and failure both produce a PullNewConfigResponse for the
 * same handler.
 */
package com.tencent.ysdk.shell.module.cloud.newconfig.request;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.framework.request.HttpRequest;
import com.tencent.ysdk.shell.framework.request.HttpResponse;
import com.tencent.ysdk.shell.framework.request.HttpResponseHandler;
import com.tencent.ysdk.shell.libware.util.SafeJSONObject;
import com.tencent.ysdk.shell.module.stat.StatHelper;
import com.tencent.ysdk.shell.module.user.UserApi;

public class PullNewConfigRequest extends HttpRequest
{
    private static final String PATH = "/conf/get_conf";
    private static final String PARAM_OPEN_APPID = "openappid";

    private HttpResponseHandler<PullNewConfigResponse> mHandler;

    public PullNewConfigRequest(HttpResponseHandler<PullNewConfigResponse> handler)
    {
        super(PATH);
        mHandler = handler;

    }

    @Override
    public String getUrl()
    {
        // The builder starts empty; the '?' is added only when the URL is returned.
        StringBuilder builder = new StringBuilder();
        // 增加openappid参数
        try
        {
            String appid = YSDKSystem.getInstance().getQQAppId();
            // The app id is appended without URL encoding.
            builder.append(PARAM_OPEN_APPID).append("=").append(appid);

            // Any exception from these lookups is reported and swallowed. The URL then carries
            // only what was appended before it, for example base?openappid=123 without the base
            // parameters.
            UserLoginRet userLoginRet = UserApi.getInstance().getLoginRecord();
            ePlatform platform = ePlatform.getEnum(userLoginRet.platform);
            builder.append(getBaseParams(platform, userLoginRet.open_id));
        }
        catch (Exception e)
        {
            StatHelper.reportStatError(null, e);
        }
        return getBaseUrl() + "?" + builder.toString();
    }

    @Override
    public void onRequestFailure(int retCode, String retMsg)
    {
        // Both callbacks build a response and deliver it only when a handler was given.
        HttpResponse response = new PullNewConfigResponse();
        response.parseFailureResponse(retCode, retMsg);
        if (mHandler != null)
        {
            mHandler.onResponse((PullNewConfigResponse) response);
        }
    }

    @Override
    public void onRequestSuccess(int retCode, SafeJSONObject responsejson)
    {
        HttpResponse response = new PullNewConfigResponse();
        response.parseSuccessResponse(retCode, responsejson);
        if (mHandler != null)
        {
            mHandler.onResponse((PullNewConfigResponse) response);
        }
    }
}

/*
 * Builds the query for a config pull from the values in a PullConfigRequestPara, and hands the
 * server's reply to a handler. getUrl is the only reader of the parameter object. It always puts
 * appid and scene first, adds optional string fields only when they are non-empty and numeric
 * fields only when they are positive, then appends the shared base parameters. Success and failure
 * both wrap the outcome in a new PullConfigResponse and pass it to the same handler, so callers
 * handle one response type either way.
 */
package com.tencent.ysdk.shell.module.cloud.impl.request;

import android.text.TextUtils;
import android.util.Log;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.shell.framework.request.HttpRequest;
import com.tencent.ysdk.shell.framework.request.HttpResponse;
import com.tencent.ysdk.shell.framework.request.HttpResponseHandler;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.libware.util.SafeJSONObject;
import com.tencent.ysdk.shell.libware.util.YSDKURLUtils;

public class PullConfigRequest extends HttpRequest
{
    /**
     * Server path handed to the superclass constructor; the success callback also logs it.
     */
    private static final String PATH = "/conf/get_ysdk_update_conf";

    /**
     * Query-string keys. The key under PARAM_PRODUCT_MODULE is productModel, which matches the
     * field read from the parameter object.
     */
    private static final String PARAM_APPID = "appid";
    private static final String PARAM_SO_MD5 = "soMd5";
    private static final String PARAM_SCENE = "scene";
    private static final String PARAM_PRODUCT_MODULE = "productModel";
    private static final String PARAM_OS = "os";
    private static final String PARAM_OS_VERSION = "osVersion";
    private static final String PARAM_APP_VERSION_NAME = "appVersionName";
    private static final String PARAM_APP_VERSION_CODE = "appVersionCode";
    private static final String PARAM_APN = "apn";
    private static final String PARAM_PLATFORM = "platform";
    private static final String PARAM_OPENID = "openid";
    private static final String PARAM_CHANNEL = "channel";
    private static final String PARAM_REG_CHANNEL = "regChannel";
    private static final String PARAM_SDK_VERSION = "sdkVersion";

    /**
     * Every query value comes from this object. getUrl dereferences it with no null check, so the
     * constructor must receive a non-null value.
     */
    private PullConfigRequestPara mPullConfigRequestPara = null;
    /**
     * May be null; both callbacks still build and parse a response but then drop it.
     */
    private HttpResponseHandler<PullConfigResponse> mResponseHandler;

    /**
     * Despite its name, responsePara carries the request values used by getUrl.
     */
    public PullConfigRequest(PullConfigRequestPara responsePara, HttpResponseHandler<PullConfigResponse> handler)
    {
        super(PATH);
        mPullConfigRequestPara = responsePara;
        mResponseHandler = handler;
    }

    /**
     * Appends "&name=value" only when the value is non-null and non-empty. The value is URL
     * encoded.
     */
    private void appendParamsIfNotNull(StringBuilder builder, String content, String paramName)
    {
        if (!TextUtils.isEmpty(content))
        {
            builder.append("&").append(paramName).append("=").append(YSDKURLUtils.getUrlEncodeValue(content));
        }
    }

    @Override
    public String getUrl()
    {
        StringBuilder builder = new StringBuilder("?");
        // appid is always sent, even when empty, and is URL encoded; scene is a number, so it is
        // written with String.valueOf and not encoded.
        builder.append(PARAM_APPID).append("=").append(YSDKURLUtils.getUrlEncodeValue(mPullConfigRequestPara.appid));
        builder.append("&").append(PARAM_SCENE).append("=").append(String.valueOf(mPullConfigRequestPara.scene));
        // Optional fields keep this fixed order and each is skipped when null or empty. For
        // example, soMd5 null and productModel "X" give ?appid=a&scene=1&productModel=X.
        appendParamsIfNotNull(builder, mPullConfigRequestPara.soMd5, PARAM_SO_MD5);
        appendParamsIfNotNull(builder, mPullConfigRequestPara.productModel, PARAM_PRODUCT_MODULE);
        appendParamsIfNotNull(builder, mPullConfigRequestPara.os, PARAM_OS);
        appendParamsIfNotNull(builder, mPullConfigRequestPara.osVersion, PARAM_OS_VERSION);
        appendParamsIfNotNull(builder, mPullConfigRequestPara.sdkVersion, PARAM_SDK_VERSION);
        appendParamsIfNotNull(builder, mPullConfigRequestPara.appVersionName, PARAM_APP_VERSION_NAME);
        // Zero or negative counts as absent, so a version code of 0 is never sent.
        if (mPullConfigRequestPara.appVersionCode > 0)
        {
            builder.append("&").append(PARAM_APP_VERSION_CODE)
                    .append("=").append(mPullConfigRequestPara.appVersionCode);
        }
        appendParamsIfNotNull(builder, mPullConfigRequestPara.apn, PARAM_APN);
        appendParamsIfNotNull(builder, mPullConfigRequestPara.openid, PARAM_OPENID);
        // Same rule for platform: only positive values go into the query, although the raw value
        // is still passed to ePlatform.getEnum below.
        if (mPullConfigRequestPara.platform > 0)
        {
            builder.append("&").append(PARAM_PLATFORM).append("=").append(mPullConfigRequestPara.platform);
        }
        appendParamsIfNotNull(builder, mPullConfigRequestPara.channel, PARAM_CHANNEL);
        appendParamsIfNotNull(builder, mPullConfigRequestPara.regChannel, PARAM_REG_CHANNEL);

        // Logged before the base parameters are appended, so the log line lacks them.
        Logger.d(builder.toString());
        try
        {
            // Mapping the platform or fetching the base params can throw. Any exception makes
            // getUrl return an empty string rather than a partial URL.
            ePlatform platform = ePlatform.getEnum(mPullConfigRequestPara.platform);
            builder.append(getBaseParams(platform, mPullConfigRequestPara.openid));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.e("YSDK_DOCTOR", "获取URL通用参数异常");
            return "";
        }

        // The builder already starts with '?', so it is joined to the base URL directly.
        return getBaseUrl() + builder.toString();
    }

    @Override
    public void onRequestFailure(int retCode, String retMsg)
    {

        // The failure path builds the same response type as success, so the handler needs only one
        // code path.
        HttpResponse response = new PullConfigResponse();
        response.parseFailureResponse(retCode, retMsg);
        if (mResponseHandler != null)
        {
            mResponseHandler.onResponse((PullConfigResponse) response);
        }
    }

    @Override
    public void onRequestSuccess(int retCode, SafeJSONObject responsejson)
    {
        // The response is parsed before the handler null check, so it is built even when nobody
        // will receive it.
        HttpResponse response = new PullConfigResponse();
        response.parseSuccessResponse(retCode, responsejson);
        Log.d("YSDK", "request conf: " + PATH );

        if (mResponseHandler != null)
        {
            mResponseHandler.onResponse((PullConfigResponse) response);
        }
    }
}

/*
 * Builds and handles the request that queries a user's certification state. The constructor keeps
 * the login type, platform code, open id and access token. getUrl turns them into a query of atk
 * and loginType, appends the shared base parameters derived from the platform and open id, and
 * joins the result to the base URL. Success and failure are each parsed into a
 * QueryCertificationResponse and handed to one handler when it is not null.
 */
package com.tencent.ysdk.shell.module.antiaddiction.impl.http.request;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.framework.request.HttpRequest;
import com.tencent.ysdk.shell.framework.request.HttpResponseHandler;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.libware.util.SafeJSONObject;
import com.tencent.ysdk.shell.libware.util.YSDKURLUtils;
import com.tencent.ysdk.shell.module.antiaddiction.impl.http.response.QueryCertificationResponse;

public class QueryCertificationRequest extends HttpRequest {

    private static final String PARAM_ACCESS_TOKEN = "atk";
    private static final String PARAM_LOGIN_TYPE = "loginType";
    private static final String PATH = "/hope/queryCertification";

    private String mOpenId;
    private String mAccessToken;
    private int mLoginType;
    /**
     * Integer platform code, converted to an ePlatform only when the URL is built.
     */
    private int mLoginPlatform;
    private HttpResponseHandler<QueryCertificationResponse> mResponseHandler;

    public QueryCertificationRequest(int loginType, int loginPlatform, String openId, String accessToken, HttpResponseHandler<QueryCertificationResponse> responseHandler) {
        super(PATH);
        mLoginType = loginType;
        mLoginPlatform = loginPlatform;
        mOpenId = openId;
        mAccessToken = accessToken;
        mResponseHandler = responseHandler;
    }

    @Override
    public String getUrl() {

        StringBuilder sb = new StringBuilder();
        // The builder starts with '&' and the '?' is prepended only in the return statement,
        // giving a query that begins '?&atk='.
        sb.append("&");

        sb.append(PARAM_ACCESS_TOKEN);
        sb.append("=");
        sb.append(YSDKURLUtils.getUrlEncodeValue(mAccessToken));

        sb.append("&");
        sb.append(PARAM_LOGIN_TYPE);
        sb.append("=");
        // The login type is appended as a raw integer; its digits need no URL encoding.
        sb.append(mLoginType);

        if (YSDKSystem.getInstance().isDebug()) {
            // the access token is left out of the log
            Logger.d(PARAM_LOGIN_TYPE + "=" + mLoginType);
        }

        String baseParams;
        try {
            baseParams = getBaseParams(ePlatform.getEnum(mLoginPlatform), mOpenId);
        } catch (Exception e) {
            Logger.e("YSDK_DOCTOR", "获取URL通用参数异常");
            // An empty string is returned when the shared parameters fail; the exception itself is
            // not printed, only a fixed message is logged.
            return "";
        }

        return getBaseUrl() + "?" + sb.append(baseParams).toString(); //query以?开始
    }

    @Override
    public void onRequestFailure(int errorCode, String errorMsg) {
        QueryCertificationResponse response = new QueryCertificationResponse();
        response.parseFailureResponse(errorCode, errorMsg);
        if (mResponseHandler != null) {
            mResponseHandler.onResponse(response);
        }
    }

    @Override
    public void onRequestSuccess(int statusCode, SafeJSONObject result) {
        QueryCertificationResponse response = new QueryCertificationResponse();
        response.parseSuccessResponse(statusCode, result);

        if (mResponseHandler != null) {
            mResponseHandler.onResponse(response);
        }
    }
}

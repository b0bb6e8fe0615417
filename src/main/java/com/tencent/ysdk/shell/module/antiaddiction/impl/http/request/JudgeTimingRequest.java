/*
 * Builds and handles the request that sends a measured play duration for judgement. getUrl
 * assembles a query of context, factType, duration and visitor_switch from the parameter object.
 * It then appends the shared base parameters for the user's platform and open id and prefixes the
 * base URL. Both outcomes are wrapped in a JudgeTimingResponse and passed to the same handler, so
 * the handler tells success from failure by the response it receives.
 */
package com.tencent.ysdk.shell.module.antiaddiction.impl.http.request;

import androidx.annotation.NonNull;

import com.tencent.ysdk.shell.framework.request.HttpRequest;
import com.tencent.ysdk.shell.framework.request.HttpResponseHandler;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.libware.util.SafeJSONObject;
import com.tencent.ysdk.shell.libware.util.YSDKURLUtils;
import com.tencent.ysdk.shell.module.antiaddiction.impl.http.requestparam.JudgeTimingRequestParam;
import com.tencent.ysdk.shell.module.antiaddiction.impl.http.response.JudgeTimingResponse;

public class JudgeTimingRequest extends HttpRequest {

    private static final String PARAM_CONTEXT = "context";
    private static final String PARAM_FACT_TYPE = "factType";
    private static final String PARAM_DURATION = "duration";
    private static final String PARAM_VISITOR_SWITCH = "visitor_switch";
    private static final String PATH = "/hope/judgeTiming";

    private JudgeTimingRequestParam mRequestParam;
    private HttpResponseHandler<JudgeTimingResponse> mResponseHandler;

    public JudgeTimingRequest(@NonNull JudgeTimingRequestParam requestParam, HttpResponseHandler<JudgeTimingResponse> responseHandler) {
        super(PATH);
        mRequestParam = requestParam;
        mResponseHandler = responseHandler;
    }

    @NonNull
    @Override
    public String getUrl() {

        // The query starts with its own '?', and each value is URL-encoded, including the numeric
        // ones after conversion with String.valueOf.
        StringBuilder sb = new StringBuilder();
        sb.append("?");

        sb.append(PARAM_CONTEXT);
        sb.append("=");
        sb.append(YSDKURLUtils.getUrlEncodeValue(mRequestParam.context));

        sb.append("&");
        sb.append(PARAM_FACT_TYPE);
        sb.append("=");
        sb.append(YSDKURLUtils.getUrlEncodeValue(String.valueOf(mRequestParam.factType)));

        sb.append("&");
        sb.append(PARAM_DURATION);
        sb.append("=");
        sb.append(YSDKURLUtils.getUrlEncodeValue(String.valueOf(mRequestParam.duration)));

        sb.append("&");
        sb.append(PARAM_VISITOR_SWITCH);
        sb.append("=");
        sb.append(YSDKURLUtils.getUrlEncodeValue(String.valueOf(mRequestParam.visitorSwitch)));

        // If the shared parameters cannot be built, the method returns an empty string instead of
        // a URL lacking platform and open id.
        String baseParams;
        try {
            baseParams = getBaseParams(mRequestParam.platform, mRequestParam.openId);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("YSDK_DOCTOR", "获取URL通用参数异常");
            return "";
        }

        // Logged before the base parameters are appended, so the log shows only the four fields
        // specific to this request.
        Logger.d(sb.toString());
        // Base parameters are appended directly; no separator is added here.
        sb.append(baseParams);
        return getBaseUrl() + sb.toString();
    }

    @Override
    public void onRequestFailure(int errorCode, String errorMsg) {
        JudgeTimingResponse judgeTimingResponse = new JudgeTimingResponse();
        judgeTimingResponse.parseFailureResponse(errorCode, errorMsg);
        // A null handler is allowed; the parsed response is then dropped.
        if (mResponseHandler != null) {
            mResponseHandler.onResponse(judgeTimingResponse);
        }
    }

    @Override
    public void onRequestSuccess(int statusCode, SafeJSONObject result) {
        JudgeTimingResponse judgeTimingResponse = new JudgeTimingResponse();
        judgeTimingResponse.parseSuccessResponse(statusCode, result);
        if (mResponseHandler != null) {
            mResponseHandler.onResponse(judgeTimingResponse);
        }
    }
}

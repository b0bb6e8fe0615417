/*
 * Sends a report carrying a rule name, an instruction trace id and an execution time, along with
 * the shared base parameters for the user's platform and open id. Only getUrl does work. Both
 * result callbacks are empty, so the server's answer and any failure are ignored.
 */
package com.tencent.ysdk.shell.module.antiaddiction.impl.http.request;

import com.tencent.ysdk.shell.framework.request.HttpRequest;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.libware.util.SafeJSONObject;
import com.tencent.ysdk.shell.libware.util.YSDKURLUtils;
import com.tencent.ysdk.shell.module.antiaddiction.impl.http.requestparam.ReportExecuteRequestParam;

public class ReportExecuteRequest extends HttpRequest {

    private static final String PATH = "/hope/reportExecute";
    private static final String PARAM_RULE_NAME = "ruleName";
    private static final String PARAM_INSTR_TRACEID = "instrTraceId";
    private static final String PARAM_EXEC_TIME = "execTime";

    private ReportExecuteRequestParam mRequestParam;

    public ReportExecuteRequest(ReportExecuteRequestParam requestParam) {
        super(PATH);
        this.mRequestParam = requestParam;
    }

    @Override
    public String getUrl() {

        StringBuilder sb = new StringBuilder();
        // The query begins with '?', and the three values are URL-encoded before the base
        // parameters are appended.
        sb.append("?");

        sb.append(PARAM_RULE_NAME);
        sb.append("=");
        sb.append(YSDKURLUtils.getUrlEncodeValue(mRequestParam.ruleName));

        sb.append("&");
        sb.append(PARAM_INSTR_TRACEID);
        sb.append("=");
        sb.append(YSDKURLUtils.getUrlEncodeValue(mRequestParam.instrTraceId));

        sb.append("&");
        sb.append(PARAM_EXEC_TIME);
        sb.append("=");
        sb.append(YSDKURLUtils.getUrlEncodeValue(String.valueOf(mRequestParam.execTime)));

        String baseParams;
        try {
            baseParams = getBaseParams(mRequestParam.platform, mRequestParam.openId);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("YSDK_DOCTOR", "获取URL通用参数异常");
            // Returns an empty string when the shared parameters fail, after printing the stack
            // trace and logging a fixed message.
            return "";
        }

        sb.append(baseParams);
        return getBaseUrl() + sb.toString();
    }

    /**
     * Left empty: nothing is retried or delivered on failure.
     */
    @Override
    public void onRequestFailure(int retCode, String responseMsg) {
    }

    @Override
    public void onRequestSuccess(int statusCode, SafeJSONObject result) {
    }
}

/*
 * Requests the QQ profile for an open id and access token. It hands the handler a
 * QQQueryUserInfoResponse built with the same open id on both success and failure.
 */
package com.tencent.ysdk.shell.module.user.impl.qq.request;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.shell.framework.request.HttpRequest;
import com.tencent.ysdk.shell.framework.request.HttpResponseHandler;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.libware.util.SafeJSONObject;
import com.tencent.ysdk.shell.libware.util.YSDKURLUtils;

public class QQQureyUserInfoRequest extends HttpRequest{
	private static final String PATH = "/relation/qq_userinfo";
	private static final String PARAM_ACCESSTOKEN = "openkey";

	private HttpResponseHandler<QQQueryUserInfoResponse> mResponseHandler;
	private String mOpenId;
	private String mAccessToken;

    public QQQureyUserInfoRequest(String openId, String accessToken, HttpResponseHandler<QQQueryUserInfoResponse> responseHandler){
		super(PATH);
		this.mOpenId = openId;
		this.mAccessToken = accessToken;
		this.mResponseHandler = responseHandler;
	}

	@Override
	public String getUrl() {
		String commonParams;
		try {
			commonParams = getBaseParams(ePlatform.QQ, mOpenId);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("YSDK_DOCTOR", "获取URL通用参数异常");
			return "";
		}
		// The result is the base URL, then "?openkey=" with the encoded token, then the common
		// parameters; a failure in getBaseParams returns "" instead.
		String url = getBaseUrl() + "?"
				+ PARAM_ACCESSTOKEN + "=" + YSDKURLUtils.getUrlEncodeValue(mAccessToken)
				+ commonParams;
		return url;
	}

	@Override
	public void onRequestFailure(int statusCode, String response) {
		// The response is built with mOpenId, so even a failure result names the user it was for.
		QQQueryUserInfoResponse resp = new QQQueryUserInfoResponse(mOpenId);
		resp.parseFailureResponse(statusCode, response);
		if (mResponseHandler != null) {
			mResponseHandler.onResponse(resp);
		}
	}

	@Override
	public void onRequestSuccess(int statusCode, SafeJSONObject response) {
		QQQueryUserInfoResponse resp = new QQQueryUserInfoResponse(mOpenId);
		resp.parseSuccessResponse(statusCode, response);
		if (mResponseHandler != null) {
			mResponseHandler.onResponse(resp);
		}
	}

}

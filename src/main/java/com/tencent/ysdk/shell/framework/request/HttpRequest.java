package com.tencent.ysdk.shell.framework.request;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.libware.device.DeviceUtils;
import com.tencent.ysdk.shell.libware.util.SafeJSONObject;
import com.tencent.ysdk.shell.libware.util.YSDKURLUtils;

/**
 * A GET request to the sign-in server, sent by YSDKServer. getUrl builds the whole URL: the
 * server's URL and the path, the request's own query, then the common params.
 */
public abstract class HttpRequest {

    public static final String SDK_VERSION = "1.0.0";

    private final String mPath;
    /**
     * Adds the device id to the common params.
     */
    protected boolean reportIMEI = false;

    protected HttpRequest(String path) {
        mPath = path;
    }

    public abstract String getUrl();

    public abstract void onRequestSuccess(int statusCode, SafeJSONObject response);

    public abstract void onRequestFailure(int statusCode, String response);

    /**
     * The configured server URL followed by this request's path.
     */
    protected String getBaseUrl() {
        return YSDKSystem.getInstance().getServerUrl() + mPath;
    }

    /**
     * The params every request carries, each beginning with "&": the platform's app id, the open
     * id, the time in seconds, the SDK version and, with reportIMEI, the device id.
     */
    protected String getBaseParams(ePlatform platform, String openId) throws Exception {
        YSDKSystem ysdk = YSDKSystem.getInstance();
        String appId = platform == ePlatform.WX ? ysdk.getWXAppId() : ysdk.getQQAppId();
        StringBuilder params = new StringBuilder();
        params.append("&appid=").append(YSDKURLUtils.getUrlEncodeValue(appId));
        params.append("&openid=").append(YSDKURLUtils.getUrlEncodeValue(openId));
        params.append("&timestamp=").append(System.currentTimeMillis() / 1000);
        params.append("&version=").append(SDK_VERSION);
        if (reportIMEI) {
            params.append("&imei=").append(YSDKURLUtils.getUrlEncodeValue(DeviceUtils.getQImei()));
        }
        return params.toString();
    }
}

/*
 * Builds the query string for a guest login check and turns the server's answer into a
 * GuestUserLoginResponse for the caller's handler. The constructor only stores the open id,
 * registration channel and handler. getUrl reads those together with the channel id, offer id,
 * device id, MAC address, start platform and the anti-addiction config switch, then appends the
 * shared parameters from getBaseParams. Call setVisitorSwitch before getUrl, or visitor_switch
 * goes out as -1. Both result callbacks build a fresh response object and pass it on only when a
 * handler was supplied.
 */
package com.tencent.ysdk.shell.module.user.impl.guest.request;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.framework.config.Config;
import com.tencent.ysdk.shell.framework.request.HttpRequest;
import com.tencent.ysdk.shell.framework.request.HttpResponseHandler;
import com.tencent.ysdk.shell.libware.device.DeviceUtils;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.libware.util.SafeJSONObject;
import com.tencent.ysdk.shell.libware.util.YSDKTextUtils;
import com.tencent.ysdk.shell.libware.util.YSDKURLUtils;
import com.tencent.ysdk.shell.module.stat.StatApi;
import com.tencent.ysdk.shell.module.user.UserApi;

public class GuestUserLoginRequest extends HttpRequest{
    private static final String PATH = "/auth/guest_verify_login";
    private static final String PARAM_CHANNEL = "channel";
    private static final String PARAM_OFFERID = "offerid";
    private static final String PARAM_MAC = "mac";
    private static final String PARAM_REG_CHANNEL = "regChannel";
    private static final String PARAM_IMEI = "deviceid";
    private static final String PARAM_OPENID = "openid";
    public static final String PARAM_PLATFORM_PF = "platform";
    private static final String PARAM_HOPE_SWITCH = "client_hope_switch";
    private static final String PARAM_VISITOR_SWITCH = "visitor_switch";

    private HttpResponseHandler<GuestUserLoginResponse> mResponseHandler = null;
    private String mOpenId = "";
    private String mRegChannel = "";
    /**
     * Sent as "-1" unless setVisitorSwitch changes it before getUrl runs.
     */
    private int mVisitorSwitch = -1;

    public GuestUserLoginRequest(String openId, String regChannel,
                                 HttpResponseHandler<GuestUserLoginResponse> responseHandler) {
        super(PATH);

        this.mOpenId = openId;
        this.mRegChannel = regChannel;
        this.mResponseHandler = responseHandler;

        this.reportIMEI = true;
    }

    @Override
    public String getUrl() {
        final YSDKSystem ysdk = YSDKSystem.getInstance();

        ePlatform platform = ePlatform.Guest;

        StringBuilder str = new StringBuilder();
        // The first four parameters end with "&" and every later one starts with "&". The common
        // parameters from getBaseParams are appended with no separator added here.
        str.append("?");
        str.append(PARAM_CHANNEL).append("=").append(YSDKURLUtils.getUrlEncodeValue(ysdk.getChannelId())).append("&");// 渠道号
        str.append(PARAM_OFFERID).append("=").append(YSDKURLUtils.getUrlEncodeValue(ysdk.getOfferId())).append("&");// offerId
        str.append(PARAM_IMEI).append("=").append(YSDKURLUtils.getUrlEncodeValue(StatApi.getInstance().getIMEI())).append("&");// DeviceId
        str.append(PARAM_REG_CHANNEL).append("=").append(YSDKURLUtils.getUrlEncodeValue(mRegChannel));

        // openid is left out entirely when ckIsEmpty reports mOpenId empty, so a guest with no
        // open id yet sends no openid key.
        if (!YSDKTextUtils.ckIsEmpty(mOpenId)) {
            str.append("&");
            str.append(PARAM_OPENID).append("=")
                    .append(YSDKURLUtils.getUrlEncodeValue(mOpenId));
        }

        String curr_mac = DeviceUtils.getLocalMacAddress(YSDKSystem.getInstance().getApplicationContext());

        // A MAC that ckIsEmpty reports empty becomes "", so the mac key is always present,
        // possibly with an empty value.
        if (YSDKTextUtils.ckIsEmpty(curr_mac)) {
            curr_mac = "";
        }
        str.append("&");//mac
        str.append(PARAM_MAC).append("=").append(YSDKURLUtils.getUrlEncodeValue(curr_mac));

        String startPlatformStr = UserApi.getInstance().getStartPlatform().pfStr();
        String platformStr = platform.pfStr();

        // Both halves use pfStr(): a start platform "A" and guest platform "B" give platform=A_B.
        String final_homePlatformStr = startPlatformStr + "_" + platformStr;
        Logger.d("final platform:" + final_homePlatformStr);
        str.append("&");//platform
        str.append(PARAM_PLATFORM_PF).append("=").append(YSDKURLUtils.getUrlEncodeValue(final_homePlatformStr));


        String antiAddictionSwitch;
        // The switch is read on every getUrl call and defaults to false when unset; true sends
        // client_hope_switch=1, anything else 0.
        boolean force = Config.isSwitchEnabled("YSDK_ANTIADDICTION_SWITCH", false);
        if (force)
            antiAddictionSwitch = "1";
        else
            antiAddictionSwitch = "0";

        str.append("&").append(PARAM_HOPE_SWITCH).append("=")
                .append(YSDKURLUtils.getUrlEncodeValue(antiAddictionSwitch));

        str.append("&").append(PARAM_VISITOR_SWITCH).append("=")
                .append(YSDKURLUtils.getUrlEncodeValue(String.valueOf(mVisitorSwitch)));

        String commonParams;
        try {
            // Any exception while collecting the common parameters aborts the whole URL, and "" is
            // returned instead of a partial query.
            commonParams = getBaseParams(platform, mOpenId);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("YSDK_DOCTOR", "获取URL通用参数异常");
            return "";
        }
        // Only the guest-specific part is logged, because the common parameters are appended after
        // this.
        Logger.d(str.toString());
        str.append(commonParams);
        String url = getBaseUrl() + str.toString();

        return url;
    }

    @Override
    public void onRequestFailure(int statusCode, String response) {
        // Failure and success each parse into a new response object, so no state carries over
        // between calls.
        GuestUserLoginResponse resp = new GuestUserLoginResponse();
        resp.parseFailureResponse(statusCode, response);
        if (mResponseHandler != null) {
            mResponseHandler.onResponse(resp);
        }
    }

    @Override
    public void onRequestSuccess(int statusCode, SafeJSONObject response) {
        GuestUserLoginResponse resp = new GuestUserLoginResponse();
        resp.parseSuccessResponse(statusCode, response);
        if (mResponseHandler != null) {
            mResponseHandler.onResponse(resp);
        }
    }

    /**
     * Takes effect only for getUrl calls made after it.
     */
    public void setVisitorSwitch(int flag) {
        mVisitorSwitch = flag;
    }
}

package com.tencent.ysdk.module.user.impl.wx.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mm.opensdk.qrlogin.QRLogin;
import com.tencent.tmgp.wujin.R;
import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.framework.request.YSDKServer;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.module.user.impl.wx.request.WXUserScanForLoginCodeRequest;

import java.security.SecureRandom;

/**
 * WeChat login without the WeChat app: the server signs a QR-code login, the screen shows its QR
 * code, and once it is scanned the code is handed to the launch activity as an intent
 * (wx_callback "onQrcode", wx_errCode, wx_code), which passes it on to the SDK's handleIntent.
 */
public class QRActivity extends Activity implements QRLogin.Listener {

    private static final String LOG_TAG = "YSDK_USER_WX_QR";
    private static final String QR_LOGIN_SCOPE = "snsapi_login";

    private ImageView mQRImage;
    private TextView mStatus;

    public static void enterActivity(Activity activity) {
        activity.startActivity(new Intent(activity, QRActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ysdk_qrcode);
        mQRImage = findViewById(R.id.qr_image);
        mStatus = findViewById(R.id.qr_status);

        final YSDKSystem ysdk = YSDKSystem.getInstance();
        final String noncestr = Long.toHexString(new SecureRandom().nextLong());
        final String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        YSDKServer.getInstance().doRequest(new WXUserScanForLoginCodeRequest(ysdk.getWXAppId(), ysdk.getQQAppId(),
                QR_LOGIN_SCOPE, noncestr, timestamp, response -> runOnUiThread(() -> {
                    if (response.ret != 0) {
                        onCode(response.flag, "");
                        return;
                    }
                    QRLogin.start(ysdk.getWXAppId(), QR_LOGIN_SCOPE, noncestr, timestamp, response.signature, this);
                })));
    }

    @Override
    public void onQRCode(Bitmap qrCode) {
        mQRImage.setImageBitmap(qrCode);
        mStatus.setText(R.string.qr_scan);
    }

    @Override
    public void onCode(int errCode, String code) {
        Logger.d(LOG_TAG, "qr login errCode " + errCode);
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.putExtra("wx_callback", "onQrcode");
        intent.putExtra("wx_errCode", errCode);
        intent.putExtra("wx_code", code);
        startActivity(intent);
        finish();
    }
}

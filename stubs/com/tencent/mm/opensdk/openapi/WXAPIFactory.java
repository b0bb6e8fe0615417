/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.opensdk), which is not available here: only
 * what this app calls.
 * The messenger app counts as installed when the package manager knows com.tencent.mm; an auth
 * request is answered as the app and its entry activity would answer it: by starting this app's
 * launch activity with the extras wx_callback, wx_transaction, wx_errCode and wx_code.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.StandInMessenger;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(final Context context, final String appId) {
        return new IWXAPI() {
            private boolean mRegistered;

            @Override
            public boolean registerApp(String id) {
                mRegistered = appId != null && appId.equals(id);
                return mRegistered;
            }

            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(StandInMessenger.PACKAGE_NAME, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!mRegistered || !(req instanceof SendAuth.Req) || !isWXAppInstalled()) {
                    return false;
                }
                Intent answer = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                answer.putExtra("wx_callback", "onResp");
                answer.putExtra("wx_transaction", req.transaction);
                answer.putExtra("wx_errCode", BaseResp.ErrCode.ERR_OK);
                answer.putExtra("wx_code", StandInMessenger.newCode());
                context.startActivity(answer);
                return true;
            }
        };
    }
}

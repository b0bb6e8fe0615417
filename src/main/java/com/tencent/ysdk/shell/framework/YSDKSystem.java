package com.tencent.ysdk.shell.framework;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.HandlerThread;
import android.os.Looper;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.shell.framework.config.Config;

/**
 * The SDK's environment, set up from the game's activity: its contexts, its two loopers (0 the
 * UI thread's, 1 a background thread's) and the settings of ysdkconf.ini.
 */
public class YSDKSystem {

    private static final YSDKSystem sInstance = new YSDKSystem();

    private Context mApplicationContext;
    private Activity mActivity;
    private HandlerThread mBackgroundThread;

    public static YSDKSystem getInstance() {
        return sInstance;
    }

    public synchronized void init(Activity activity) {
        mActivity = activity;
        mApplicationContext = activity.getApplicationContext();
        Config.init(mApplicationContext);
        if (mBackgroundThread == null || !mBackgroundThread.isAlive()) {
            mBackgroundThread = new HandlerThread("YSDK-background");
            mBackgroundThread.start();
        }
    }

    public boolean isInit() {
        return mApplicationContext != null;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }

    /**
     * 0 is the UI thread's looper, any other number the background thread's.
     */
    public Looper getLooper(int which) {
        return which == 0 ? Looper.getMainLooper() : mBackgroundThread.getLooper();
    }

    public String getQQAppId() {
        return Config.getValue("QQ_APP_ID");
    }

    public String getWXAppId() {
        return Config.getValue("WX_APP_ID");
    }

    public String getOfferId() {
        return Config.getValue("OFFER_ID");
    }

    public String getChannelId() {
        return Config.getValue("CHANNEL_ID");
    }

    public String getServerUrl() {
        return Config.getValue("YSDK_URL");
    }

    public boolean isDebug() {
        return Config.isSwitchEnabled("YSDK_DEBUG_SWITCH", false);
    }

    public boolean isDev() {
        return isDebug();
    }

    /**
     * Whether the SDK logs in from the stored record by itself once the game's listener is set.
     */
    public boolean isAutoLoginByYSDK() {
        return Config.isSwitchEnabled("YSDK_AUTO_LOGIN_BY_YSDK", false);
    }

    /**
     * The installed version of the platform's app, "" when it is not installed.
     */
    public String getPlatformAppVersion(ePlatform platform) {
        String packageName = platform == ePlatform.QQ ? "com.tencent.mobileqq"
                : platform == ePlatform.WX ? "com.tencent.mm" : null;
        if (packageName == null || mApplicationContext == null) {
            return "";
        }
        try {
            return mApplicationContext.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

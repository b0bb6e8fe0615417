/*
 * Starts the app in this order: clear the cache if the reload flag is set, show the splash, hook
 * up the SDK, then either check permissions or open the agreement screen. Two bus subscribers
 * connect the rest of the app back to this activity. The permission event runs the check, whose
 * end shows the login row. The login event starts an SDK login, whose result comes back in
 * mUserListener. The SDK receives this activity's lifecycle calls, intents and activity results,
 * and both subscribers are unregistered in onDestroy.
 */
package zykj;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;

import com.tencent.tmgp.wujin.R;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.event.bus.EventDispatcher;
import zykj.act.AgreementActivity;
import zykj.act.SplashDialog;
import zykj.common.EventCore;
import zykj.utils.SPUtils;
import zykj.utils.ToastUtils;

/**
 * The app's start: the splash, the user agreement on first run, the permissions, then the login row,
 * whose buttons log in through the SDK. It hands the SDK its lifecycle, the intents it is started
 * with (a platform app's answer among them) and its activity results.
 */
public class MainActivity extends Activity {

    /**
     * Set by the splash's reload, whose relaunch recreates the running activity; the next start
     * clears the cache and resets it.
     */
    public static final String APP_KEY_CLEAR = "APP_KEY_CLEAR";

    /**
     * Read at every start: while it is false, AgreementActivity opens instead of the permission
     * check.
     */
    private static final String KEY_AGREEMENT = "userAgreementResult";
    /**
     * Only this request code makes onRequestPermissionsResult show the login row.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    private SplashDialog mSplashDialog;
    /**
     * A login the user started is under way: its failure is shown.
     */
    private boolean mLoginRequested = false;

    /**
     * Kept in fields so onDestroy can pass the very same instances to unregister.
     */
    private final EventDispatcher.Subscriber<EventCore.checkAndRequestPermission> mPermissionSubscriber =
            event -> checkAndRequestPermission();
    private final EventDispatcher.Subscriber<EventCore.login> mLoginSubscriber = event -> {
        // Set before the call, so the listener toasts a failure only for logins started here, not
        // for results the SDK reports on its own.
        mLoginRequested = true;
        YSDKApi.login(ePlatform.getEnum(event.type));
    };

    /**
     * Results of the SDK, on the UI thread. A login hides the splash; a failed login that the user
     * started is shown, and the login row stays.
     */
    private final UserListener mUserListener = new UserListener() {
        @Override
        public void OnLoginNotify(UserLoginRet ret) {
            System.out.println("login result: flag " + ret.flag + ", platform " + ret.platform + ", " + ret.msg);
            if (ret.flag == 0) {
                // A successful login fills the splash bar to 100, whether or not the user asked
                // for it.
                mSplashDialog.setPercent(100);
            } else if (mLoginRequested) {
                ToastUtils.showLong(MainActivity.this, "登录失败(" + ret.flag + ")：" + ret.msg);
            }
            // Cleared on every result, so a later result the user did not ask for is not toasted.
            mLoginRequested = false;
        }

        @Override
        public void OnRelationNotify(UserRelationRet ret) {
        }

        @Override
        public void OnWakeupNotify(WakeupRet ret) {
            System.out.println("wake-up: flag " + ret.flag + ", platform " + ret.platform);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The reload flag empties the cache directory before any view is built. It is reset with a
        // synchronous commit, so the clearing happens once.
        if (SPUtils.get(this, APP_KEY_CLEAR, false)) {
            deleteContents(getCacheDir());
            SPUtils.put(this, APP_KEY_CLEAR, false);
        }
        setContentView(R.layout.activity_main);

        mSplashDialog = new SplashDialog(this);
        mSplashDialog.initView();
        mSplashDialog.show();
        mSplashDialog.setPercent(0);

        EventDispatcher.getInstance().register(EventCore.checkAndRequestPermission.class, mPermissionSubscriber);
        EventDispatcher.getInstance().register(EventCore.login.class, mLoginSubscriber);
        // init and setUserListener come before handleIntent, so the SDK is set up and has a
        // listener when it reads the starting intent.
        YSDKApi.init(this);
        YSDKApi.setUserListener(mUserListener);
        YSDKApi.handleIntent(getIntent());

        // With the agreement accepted, the permission check runs at once. Otherwise
        // AgreementActivity opens over this one, and the check waits for a later
        // checkAndRequestPermission event.
        if (SPUtils.get(this, KEY_AGREEMENT, false)) {
            EventDispatcher.getInstance().post(new EventCore.checkAndRequestPermission());
        } else {
            startActivity(new Intent(this, AgreementActivity.class));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (SPUtils.get(this, APP_KEY_CLEAR, false)) {
            // The splash's reload: start over, as onCreate clears the cache.
            recreate();
            return;
        }
        // setIntent keeps getIntent current for later reads before the SDK is given the new
        // intent.
        setIntent(intent);
        YSDKApi.handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        YSDKApi.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        YSDKApi.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        YSDKApi.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy keeps the bus from calling into, or holding on to,
        // a destroyed activity.
        EventDispatcher.getInstance().unregister(mPermissionSubscriber);
        EventDispatcher.getInstance().unregister(mLoginSubscriber);
        super.onDestroy();
    }

    /**
     * Asks for the manifest's dangerous permissions that are not granted yet; the login row shows
     * once they are answered, or at once when there is nothing to ask.
     */
    private void checkAndRequestPermission() {
        // Only permissions that are dangerous and not yet granted are collected; normal ones are
        // granted at install and need no request.
        List<String> missing = new ArrayList<>();
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    if (isDangerous(permission) && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, missing stays empty and the login row shows as if
            // nothing were needed.
            e.printStackTrace();
        }
        // Both branches end with the login row: here at once, or in onRequestPermissionsResult
        // once the dialog is answered.
        if (missing.isEmpty()) {
            mSplashDialog.showTextLogin(true);
        } else {
            requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    private boolean isDangerous(String permission) {
        try {
            PermissionInfo info = getPackageManager().getPermissionInfo(permission, 0);
            // getProtection gives the base level without flag bits, so a dangerous permission with
            // extra flags still matches. A name with no definition counts as not dangerous and is
            // never asked for.
            return info.getProtection() == PermissionInfo.PROTECTION_DANGEROUS;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The row shows whatever the user granted or denied; grantResults is not read.
        if (requestCode == REQUEST_PERMISSIONS) {
            mSplashDialog.showTextLogin(true);
        }
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // A subdirectory is emptied before file.delete runs, because a directory can be
            // deleted only when empty. The directory passed in first is itself kept.
            if (file.isDirectory()) {
                deleteContents(file);
            }
            file.delete();
        }
    }
}

package zykj;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;

import com.tencent.tmgp.wujin.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.event.bus.EventDispatcher;
import zykj.act.AgreementActivity;
import zykj.act.SplashDialog;
import zykj.common.EventCore;
import zykj.utils.SPUtils;

/**
 * The app's start: the splash, the user agreement on first run, the permissions, then the login row.
 */
public class MainActivity extends Activity {

    /**
     * Set by the splash's reload; the next start clears the cache and resets it.
     */
    public static final String APP_KEY_CLEAR = "APP_KEY_CLEAR";

    private static final String KEY_AGREEMENT = "userAgreementResult";
    private static final int REQUEST_PERMISSIONS = 1;

    private SplashDialog mSplashDialog;

    private final EventDispatcher.Subscriber<EventCore.checkAndRequestPermission> mPermissionSubscriber =
            event -> checkAndRequestPermission();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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

        if (SPUtils.get(this, KEY_AGREEMENT, false)) {
            EventDispatcher.getInstance().post(new EventCore.checkAndRequestPermission());
        } else {
            startActivity(new Intent(this, AgreementActivity.class));
        }
    }

    @Override
    protected void onDestroy() {
        EventDispatcher.getInstance().unregister(mPermissionSubscriber);
        super.onDestroy();
    }

    /**
     * Asks for the manifest's dangerous permissions that are not granted yet; the login row shows
     * once they are answered, or at once when there is nothing to ask.
     */
    private void checkAndRequestPermission() {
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
            e.printStackTrace();
        }
        if (missing.isEmpty()) {
            mSplashDialog.showTextLogin(true);
        } else {
            requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    private boolean isDangerous(String permission) {
        try {
            PermissionInfo info = getPackageManager().getPermissionInfo(permission, 0);
            return info.getProtection() == PermissionInfo.PROTECTION_DANGEROUS;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
            if (file.isDirectory()) {
                deleteContents(file);
            }
            file.delete();
        }
    }
}

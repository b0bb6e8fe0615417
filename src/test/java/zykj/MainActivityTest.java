/*
 * Checks how MainActivity starts up. On a first start, with no stored agreement, the splash shows
 * a progress text that advances and AgreementActivity is opened. Once the agreement is stored, the
 * phone-state permission is either requested or, if already granted, not asked for, and then the
 * login row appears. A file in the cache directory also survives the start. Every test starts its
 * activities through AppHost, and tearDown destroys them.
 */
package zykj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tencent.tmgp.wujin.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import zykj.act.AgreementActivity;
import zykj.utils.SPUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.destroyAll();
    }

    @Test
    public void firstStartShowsTickingSplashAndOpensAgreement() {
        MainActivity activity = host.startApp();
        // The idle runs the work posted at start. The tips text then reads 0%, and after 500 ms of
        // looper time it reads 1%.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_layout).getVisibility());
        TextView tips = activity.findViewById(R.id.tipsView);
        assertEquals("引擎加载中(0%)", tips.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("引擎加载中(1%)", tips.getText().toString());

        // With no stored agreement, the activity MainActivity starts is AgreementActivity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AgreementActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void laterStartAsksForPermissionThenShowsLoginRow() {
        SPUtils.put(context, "userAgreementResult", true);
        // Without these declarations the shadow package manager would not know READ_PHONE_STATE as
        // a dangerous permission.
        AppHost.declarePlatformPermissions();
        MainActivity activity = host.startApp();

        // The only activity started is the platform's permission dialog, not the agreement.
        assertNull(shadowOf(activity).getNextStartedActivity().getComponent());
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ll_Login).getVisibility());

        // Before the answer the login row is INVISIBLE. Granting the permission shows the login
        // and agree rows and hides the loading bar.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_Login).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_agree).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pb_loading).getVisibility());
    }

    @Test
    public void grantedPermissionShowsLoginRowWithoutAsking() {
        SPUtils.put(context, "userAgreementResult", true);
        AppHost.declarePlatformPermissions();
        // With READ_PHONE_STATE granted in advance, no request is recorded and the login row is
        // visible right away.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = host.startApp();

        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_Login).getVisibility());
    }

    @Test
    public void startWithoutReloadKeepsCache() throws Exception {
        // A file created in the cache directory before the start must still exist afterwards, so
        // starting without a reload leaves the cache alone.
        File cached = new File(context.getCacheDir(), "kept.bin");
        assertTrue(cached.createNewFile());
        host.startApp();
        assertTrue(cached.exists());
    }
}

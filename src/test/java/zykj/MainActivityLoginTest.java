/*
 * Checks the login buttons of a started MainActivity against a SignInServer that is started before
 * each test and stopped after it. setUp stores userAgreementResult as true, so startup skips the
 * agreement screen. startAndTap ticks the agree box and clicks a button. Success shows as the
 * splash layout turning INVISIBLE, which waitFor polls for. Failure shows as a toast while the
 * login row stays on screen.
 */
package zykj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.tencent.tmgp.wujin.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import signinserver.SignInServer;
import zykj.utils.SPUtils;

/**
 * The login row of the started app, against the sign-in server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityLoginTest {

    private final AppHost host = new AppHost();
    private SignInServer server;

    @Before
    public void setUp() throws Exception {
        server = SignInServer.start(SignInServer.DEFAULT_CONFIG);
        // This is stored before any activity starts, so MainActivity reads it during its first
        // onCreate.
        SPUtils.put(RuntimeEnvironment.getApplication(), "userAgreementResult", true);
    }

    @After
    public void tearDown() {
        host.destroyAll();
        server.stop();
    }

    private MainActivity startAndTap(int button) {
        MainActivity main = host.startApp();
        ((CheckBox) main.findViewById(R.id.cb_agree)).setChecked(true);
        main.findViewById(button).performClick();
        return main;
    }

    /** Runs the UI thread until the view shows as expected, for at most 10 s. */
    private static void waitFor(View view, int visibility) throws InterruptedException {
        // The deadline is 10 s by nanoTime. Each round idles the main looper and then sleeps 10
        // ms, giving other threads time to post back. When time runs out, the final assertEquals
        // reports the visibility the view actually has.
        long end = System.nanoTime() + 10_000_000_000L;
        while (view.getVisibility() != visibility && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(visibility, view.getVisibility());
    }

    @Test
    public void qqButtonLogsInAndTheSplashGoes() throws Exception {
        MainActivity main = startAndTap(R.id.txtQQLogin);
        waitFor(main.findViewById(R.id.splash_layout), View.INVISIBLE);
        // destroyAll ends the first instance, so startApp builds a new MainActivity. Its splash
        // can only go because of the record the first login stored.
        host.destroyAll();

        // With the record stored, the next start logs in by itself.
        MainActivity restarted = host.startApp();
        waitFor(restarted.findViewById(R.id.splash_layout), View.INVISIBLE);
    }

    @Test
    public void wxButtonLogsInThroughTheMessenger() throws Exception {
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(messenger);

        MainActivity main = startAndTap(R.id.txtWXLogin);
        shadowOf(Looper.getMainLooper()).idle();
        // The messenger's answer names MainActivity and was started on the application. deliver
        // hands it to the running instance as a new intent.
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), answer.getComponent().getClassName());
        host.deliver(answer);

        waitFor(main.findViewById(R.id.splash_layout), View.INVISIBLE);
    }

    @Test
    public void failedLoginIsShownAndKeepsTheLoginRow() throws Exception {
        // Stopping the server makes the QQ login fail. The loop waits up to 10 s for any toast,
        // then checks that its text starts with the failure prefix carrying 1002, and that the
        // login row and splash both stay visible.
        server.stop();
        MainActivity main = startAndTap(R.id.txtQQLogin);
        long end = System.nanoTime() + 10_000_000_000L;
        while (ShadowToast.getLatestToast() == null && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("登录失败(1002)"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_Login).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.splash_layout).getVisibility());
    }
}

package zykj.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.tmgp.wujin.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.event.bus.EventDispatcher;
import zykj.AppHost;
import zykj.MainActivity;
import zykj.common.EventCore;
import zykj.utils.SPUtils;

@RunWith(RobolectricTestRunner.class)
public class SplashDialogTest {

    private final List<Integer> logins = new ArrayList<>();
    private final EventDispatcher.Subscriber<EventCore.login> loginSubscriber = event -> logins.add(event.type);

    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        EventDispatcher.getInstance().unregister(loginSubscriber);
        host.destroyAll();
    }

    private MainActivity start() {
        SPUtils.put(RuntimeEnvironment.getApplication(), "userAgreementResult", true);
        MainActivity activity = host.startApp();
        EventDispatcher.getInstance().register(EventCore.login.class, loginSubscriber);
        return activity;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void loginButtonsNeedTheAgreementBox() {
        MainActivity activity = start();
        activity.findViewById(R.id.txtQQLogin).performClick();
        assertEquals("请先勾选并同意相关协议", ShadowToast.getTextOfLatestToast());
        assertTrue(logins.isEmpty());

        ((CheckBox) activity.findViewById(R.id.cb_agree)).setChecked(true);
        activity.findViewById(R.id.txtQQLogin).performClick();
        activity.findViewById(R.id.txtWXLogin).performClick();
        assertEquals(List.of(1, 2), logins);
    }

    /** A splash on the main layout of a bare activity, apart from MainActivity's own. */
    private static SplashDialog bareSplash(Activity activity) {
        activity.setContentView(R.layout.activity_main);
        SplashDialog splash = new SplashDialog(activity);
        splash.initView();
        splash.show();
        return splash;
    }

    @Test
    public void percentOnlyRisesAndHundredHides() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SplashDialog splash = bareSplash(activity);
        splash.setPercent(40);
        idle(0);
        TextView tips = activity.findViewById(R.id.tipsView);
        assertEquals("引擎加载中(40%)", tips.getText().toString());
        assertEquals(40, ((ProgressBar) activity.findViewById(R.id.pb_loading)).getProgress());

        // A lower value is ignored; the ticks go on from 41.
        splash.setPercent(10);
        idle(500);
        assertEquals("引擎加载中(41%)", tips.getText().toString());

        splash.setPercent(100);
        idle(0);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.splash_layout).getVisibility());
        idle(2000);
        assertEquals("引擎加载中(41%)", tips.getText().toString());
    }

    @Test
    public void dismissHidesAfterTheMinimumShowTime() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SplashDialog splash = bareSplash(activity);
        splash.dismissSplash();
        idle(1900);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_layout).getVisibility());
        idle(100);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.splash_layout).getVisibility());

        // Past the minimum the splash goes at once. The app reads the wall clock.
        splash.show();
        Thread.sleep(2100);
        splash.dismissSplash();
        idle(0);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.splash_layout).getVisibility());
    }

    @Test
    public void afterTenSecondsReloadRestartsTheApp() throws Exception {
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dir/old.bin");
        MainActivity activity = start();
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        idle(9900);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.txtReload).getVisibility());
        idle(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtReload).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ll_Login).getVisibility());

        activity.findViewById(R.id.txtReload).performClick();
        assertTrue(SPUtils.get(activity, MainActivity.APP_KEY_CLEAR, false));
        idle(1000);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // The running app gets the relaunch and starts over: cache cleared, flag reset, login row.
        MainActivity restarted = (MainActivity) host.deliver(restart);
        assertNotSame(activity, restarted);
        assertEquals(0, activity.getCacheDir().list().length);
        assertFalse(SPUtils.get(activity, MainActivity.APP_KEY_CLEAR, true));
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.ll_Login).getVisibility());
        assertEquals(View.INVISIBLE, restarted.findViewById(R.id.txtReload).getVisibility());
    }
}

package zykj.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;

import com.tencent.tmgp.wujin.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import zykj.AppHost;
import zykj.MainActivity;
import zykj.utils.SPUtils;

@RunWith(RobolectricTestRunner.class)
public class AgreementActivityTest {

    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.destroyAll();
    }

    /** The agreement screen as the first start opens it. */
    private AgreementActivity startFromMain(MainActivity main) {
        return host.start(AgreementActivity.class, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void submitStoresAcceptanceAndAsksForPermissions() {
        MainActivity main = host.startApp();
        AgreementActivity agreement = startFromMain(main);

        agreement.findViewById(R.id.tv_submit).performClick();

        assertTrue(SPUtils.get(RuntimeEnvironment.getApplication(), "userAgreementResult", false));
        assertTrue(agreement.isFinishing());
        // MainActivity got checkAndRequestPermission: with nothing to ask here it shows the login row.
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.ll_Login).getVisibility());
    }

    @Test
    public void cancelEndsTheProcess() {
        AgreementActivity agreement = startFromMain(host.startApp());
        agreement.findViewById(R.id.tv_cancel).performClick();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void linksOpenTheirPages() {
        AgreementActivity agreement = startFromMain(host.startApp());

        agreement.findViewById(R.id.txt_zcxy).performClick();
        Intent page = shadowOf(agreement).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://res.game.example/zcxy.html", page.getStringExtra("url"));

        agreement.findViewById(R.id.txt_ysxy).performClick();
        assertEquals(" https://res.game.example/ysxy.html", shadowOf(agreement).getNextStartedActivity().getStringExtra("url"));
    }
}

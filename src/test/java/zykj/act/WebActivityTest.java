package zykj.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.tmgp.wujin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private static final String REFERER = "https://game.example/";

    private WebActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", url);
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    @Test
    public void loadsTheUrlWithReferer() {
        WebActivity activity = open("https://res.game.example/zcxy.html");
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webview));
        assertEquals("https://res.game.example/zcxy.html", web.getLastLoadedUrl());
        assertEquals(Collections.singletonMap("Referer", REFERER), web.getLastAdditionalHttpHeaders());
    }

    @Test
    public void linksAreRoutedByScheme() {
        WebActivity activity = open("https://res.game.example/zcxy.html");
        WebView view = activity.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(view);
        WebViewClient client = web.getWebViewClient();

        // Payment pages reload with the Referer.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://wx.tenpay.com/pay?id=1"));
        assertEquals("https://wx.tenpay.com/pay?id=1", web.getLastLoadedUrl());
        assertEquals(Collections.singletonMap("Referer", REFERER), web.getLastAdditionalHttpHeaders());

        // Other web pages load in place, without extra headers.
        assertTrue(client.shouldOverrideUrlLoading(view, "http://page.example/next"));
        assertEquals("http://page.example/next", web.getLastLoadedUrl());
        assertNull(web.getLastAdditionalHttpHeaders());

        // The messenger's pay links go out as an intent.
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://wap/pay?prepayid=9"));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("weixin://wap/pay?prepayid=9", out.getDataString());

        // Unknown schemes are swallowed: nothing loads, nothing starts.
        assertTrue(client.shouldOverrideUrlLoading(view, "ftp://files.example/x"));
        assertEquals("http://page.example/next", web.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The close link ends the screen.
        assertFalse(activity.isFinishing());
        assertTrue(client.shouldOverrideUrlLoading(view, "zykj://closeWebView"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void payAppsWithoutHandlerDoNotCrash() {
        WebActivity activity = open("https://res.game.example/pay.html");
        WebView view = activity.findViewById(R.id.webview);
        // Another web screen opened and closed in between.
        Intent other = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", "https://res.game.example/zcxy.html");
        Robolectric.buildActivity(WebActivity.class, other).setup().destroy();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "weixin://wap/pay?prepayid=9"));
        assertEquals("未检测到微信客户端，请安装后重试。", ShadowToast.getTextOfLatestToast());

        // The alipay dialog offers the install page, on this screen.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "alipays://platformapi/startapp"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertSame(activity, ((ContextWrapper) dialog.getContext()).getBaseContext());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://d.alipay.com", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backViewCloses() {
        WebActivity activity = open("https://res.game.example/zcxy.html");
        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }
}

/*
 * Checks the WX login paths against a SignInServer. When the messenger package is installed, the
 * SDK starts an activity, and that activity's intent is fed back through handleIntent and
 * onResume. When the package is absent, a QRActivity runs, and its finishing intent carries the
 * code. Other tests cover restarting from the record kept by WXUserTableModel, refreshing stale
 * tokens, the thirty-minute timer login, a refused verify that is retried only once, the expiry
 * thresholds, at most one refresh a minute, and falling back to cached user info. Time is moved
 * forward with the shadow clock and main looper, and server requests are counted from YSDK_SERVER
 * log lines.
 */
package com.tencent.ysdk.shell.module.user.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ImageView;

import com.tencent.tmgp.wujin.R;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.impl.wx.qrcode.QRActivity;
import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.framework.timertask.TaskManager;
import com.tencent.ysdk.shell.module.user.UserApi;
import com.tencent.ysdk.shell.module.user.impl.wx.WXUserApi;
import com.tencent.ysdk.shell.module.user.impl.wx.WXUserLoginRet;
import com.tencent.ysdk.shell.module.user.impl.wx.db.WXUserTableModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.time.Duration;

import signinserver.SignInServer;

public class WXLoginTest extends SignInTestBase {

    /**
     * Registers a package named com.tencent.mm with the shadow package manager. Without it, the WX
     * login shows the QR screen, as the test without the messenger shows.
     */
    private static void installMessenger() {
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.tencent.mm";
        messenger.versionName = "8.0";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(messenger);
    }

    /** The messenger's answer, delivered to the game as its launch activity does. */
    private void deliverStartedIntent() {
        // The SDK starts this activity on the application, not on the test activity, so the intent
        // is read from the application's shadow.
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        YSDKApi.handleIntent(answer);
        YSDKApi.onResume(activity);
    }

    private UserLoginRet loginWithMessenger() {
        installMessenger();
        // The 3100 confirms there is no stored record yet. Idling the looper after login makes
        // sure the messenger intent has been started before it is read.
        assertEquals(3100, startSdk().flag);
        YSDKApi.login(ePlatform.WX);
        shadowOf(Looper.getMainLooper()).idle();
        deliverStartedIntent();
        return await(logins);
    }

    @Test
    public void messengerLoginExchangesTheCode() {
        UserLoginRet ret = loginWithMessenger();

        assertLoggedIn(ret, 2);
        // After the messenger round trip the wake-up reports 3302, the same user. The login
        // carries two tokens, and a task named YSDKAutoLogin is now registered.
        assertEquals(3302, await(wakeups).flag);
        assertEquals(2, ret.token.size());
        assertEquals(ret.open_id, UserApi.getInstance().getLoginRecord().open_id);
        assertNotNull(TaskManager.getInstance().getTaskByName("YSDKAutoLogin"));
    }

    @Test
    public void withoutMessengerTheQRCodeScreenGivesTheCode() {
        assertEquals(3100, startSdk().flag);
        YSDKApi.login(ePlatform.WX);
        shadowOf(Looper.getMainLooper()).idle();

        Intent qr = shadowOf(activity).getNextStartedActivity();
        assertEquals(QRActivity.class.getName(), qr.getComponent().getClassName());
        // The screen is built from the same intent. The wait is bounded by 10 s of wall time, so a
        // QR image that never appears fails the assertion instead of hanging the test.
        QRActivity screen = Robolectric.buildActivity(QRActivity.class, qr).setup().get();
        long end = System.currentTimeMillis() + 10000;
        ImageView image = screen.findViewById(R.id.qr_image);
        while (image.getDrawable() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("the QR code shows", image.getDrawable());

        // Two more seconds of looper time let the screen finish and start an intent whose
        // wx_callback is onQrcode. That intent is then handled like the messenger's answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen.isFinishing());
        Intent code = shadowOf(screen).getNextStartedActivity();
        assertEquals("onQrcode", code.getStringExtra("wx_callback"));
        YSDKApi.handleIntent(code);
        YSDKApi.onResume(activity);
        assertLoggedIn(await(logins), 2);
    }

    @Test
    public void restartLogsInFromTheStoredRecord() {
        String openId = loginWithMessenger().open_id;

        // Starting the SDK a second time finds the stored record and logs in without a button,
        // with the same openid and login type 2.
        UserLoginRet auto = startSdk();

        assertLoggedIn(auto, 2);
        assertEquals(openId, auto.open_id);
        assertEquals(2, auto.getLoginType());
    }

    /** Gives the stored record of a login tokens that expire in the given seconds from now. */
    static void expireStoredTokens(long accessTokenIn, long refreshTokenIn) {
        // Expiries are stored in epoch seconds, so now is milliseconds divided by 1000. For
        // example, (-1, 864000) makes the access token already expired while the refresh token has
        // ten days left.
        WXUserLoginRet stored = WXUserTableModel.readLastUserLoginRet();
        long now = System.currentTimeMillis() / 1000;
        stored.access_token_expire = now + accessTokenIn;
        stored.refresh_token_expire = now + refreshTokenIn;
        WXUserTableModel.saveUserLoginRet(stored);
    }

    @Test
    public void staleAccessTokenIsRefreshedOnTheNextStart() {
        UserLoginRet first = loginWithMessenger();
        expireStoredTokens(-1, 3600 * 24 * 10);

        // The set-up's read of the record starts the refresh; the auto-login meanwhile finds no
        // usable record (3100), unless the refresh has come back before it: then it checks the
        // refreshed record, and the refresh is heard first.
        UserLoginRet refreshed = startSdk();
        // Either order of the two results is accepted. A nonzero flag must be 3100, and the
        // refreshed login then arrives as the next queued result.
        if (refreshed.flag != 0) {
            assertEquals(3100, refreshed.flag);
            refreshed = await(logins);
        }

        assertLoggedIn(refreshed, 2);
        // The refresh replaces the access token at index 0 and keeps the refresh token at index 1.
        assertNotEquals(first.token.get(0).value, refreshed.token.get(0).value);
        assertEquals(first.token.get(1).value, refreshed.token.get(1).value);
    }

    @Test
    public void timerLogsInAgainAfterThirtyMinutes() {
        loginWithMessenger();

        // Moving the shadow clock forward 30 minutes fires the timer, which gives one more login
        // result of type 2.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        UserLoginRet timer = await(logins);

        assertLoggedIn(timer, 2);
        assertEquals(2, timer.getLoginType());
    }

    /** The verify requests sent with this refresh token (a test before may still be sending its own). */
    private static long verifyRequests(String refreshToken) {
        // Counts GET requests to /auth/wx_verify_login that carry rtk= with this token. Matching
        // on the token keeps requests made with other logins' tokens out of the count.
        return ShadowLog.getLogsForTag("YSDK_SERVER").stream()
                .filter(log -> log.msg.startsWith("GET ") && log.msg.contains("/auth/wx_verify_login")
                        && log.msg.contains("rtk=" + refreshToken)).count();
    }

    @Test
    public void refusedTimerLoginIsRetriedOnceNotInALoop() throws Exception {
        String refreshToken = loginWithMessenger().token.get(1).value;
        // A new server has issued none of the stored tokens, so it refuses them.
        server.stop();
        server = SignInServer.start(SignInServer.DEFAULT_CONFIG);
        // Only requests after this baseline count, so earlier lines that name the same token do
        // not matter.
        long before = verifyRequests(refreshToken);

        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 s for the second request, then sleeps 500 ms more so that a third, looping
        // request would be counted. Exactly 2 means the timer check plus one retry.
        while (verifyRequests(refreshToken) - before < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(500);

        assertEquals("the timer check and one early retry", 2, verifyRequests(refreshToken) - before);
    }

    @Test
    public void storedTokensAreClassifiedByExpiry() {
        loginWithMessenger();
        server.stop();

        // Each case re-runs WXUserApi.init on the edited record while the server is stopped. An
        // access token 3600 s from expiry reads 0. At 1200 s, inside the 30-minute margin, it
        // reads 3102. A refresh token 43200 s out, within a day, reads 3100 even though the access
        // token is fine.
        expireStoredTokens(3600, 3600 * 24 * 10);
        WXUserApi.init();
        assertEquals(0, WXUserApi.getInstance().getLoginRecord().flag);

        // 30 minutes before it expires, the access token counts as stale and is refreshed.
        expireStoredTokens(20 * 60, 3600 * 24 * 10);
        WXUserApi.init();
        assertEquals(3102, WXUserApi.getInstance().getLoginRecord().flag);

        // A day before it expires, the refresh token no longer serves.
        expireStoredTokens(3600, 12 * 3600);
        WXUserApi.init();
        assertEquals(3100, WXUserApi.getInstance().getLoginRecord().flag);
    }

    @Test
    public void refreshIsSentAtMostOnceAMinute() throws Exception {
        UserLoginRet first = loginWithMessenger();
        expireStoredTokens(-1, 3600 * 24 * 10);
        server.stop();
        URI url = URI.create(YSDKSystem.getInstance().getServerUrl());
        // A server that holds the set-up's refresh, so that the auto-login first finds no usable
        // record (3100); closing it fails the refresh (2004).
        ServerSocket holding = new ServerSocket(url.getPort(), 50, InetAddress.getByName(url.getHost()));
        holding.setSoTimeout(10000);
        assertEquals(3100, startSdk().flag);
        Socket refresh = holding.accept();
        holding.close();
        refresh.close();
        assertEquals(2004, await(logins).flag);

        // A localLogin inside the same minute must not send a second refresh. After 300 ms and an
        // idle no result has arrived, and the log holds only one verify request for this refresh
        // token.
        UserApi.getInstance().localLogin();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the second refresh is dropped", logins.isEmpty());
        assertEquals(1, verifyRequests(first.token.get(1).value));
    }

    @Test
    public void userInfoFallsBackToTheCacheWhenTheTokenIsRefused() throws Exception {
        String openId = loginWithMessenger().open_id;
        // The first query is answered by the server. After a new server that refuses the token is
        // swapped in, the second query still returns flag 0, taken from the local cache, with the
        // same openid and nickname.
        UserApi.getInstance().queryUserInfo(ePlatform.WX, null);
        UserRelationRet fromServer = await(relations);
        assertEquals(0, fromServer.flag);
        assertEquals("wx query user info succ!", fromServer.msg);

        // A new server has issued no tokens, so it refuses this one.
        server.stop();
        server = SignInServer.start(SignInServer.DEFAULT_CONFIG);
        UserApi.getInstance().queryUserInfo(ePlatform.WX, null);
        UserRelationRet cached = await(relations);

        assertEquals(0, cached.flag);
        assertEquals("wx query user info succ from local cache!", cached.msg);
        assertEquals(openId, cached.persons.firstElement().openId);
        assertEquals(fromServer.persons.firstElement().nickName, cached.persons.firstElement().nickName);
    }
}

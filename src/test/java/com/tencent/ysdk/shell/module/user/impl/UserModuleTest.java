/*
 * Checks the user module through the public YSDKApi calls: wake-up intents are compared with the
 * stored login, a same-user wake-up is used up on the next resume, logout clears every platform's
 * record, a record handed over through onActivityResult is used to log in, and WX flags are mapped
 * to game flags. Each test starts the SDK through startSdk, drives it with intents and lifecycle
 * calls, and reads results in arrival order from the logins and wakeups queues, so a test must
 * take every event it causes before it checks that a queue is empty.
 */
package com.tencent.ysdk.shell.module.user.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.shell.module.user.UserApi;
import com.tencent.ysdk.shell.module.user.impl.freelogin.FreeLoginUserApiImpl;
import com.tencent.ysdk.shell.module.user.impl.guest.GuestUserApi;
import com.tencent.ysdk.shell.module.user.impl.qq.QQUserApi;
import com.tencent.ysdk.shell.module.user.impl.qq.QQUserModule;
import com.tencent.ysdk.shell.module.user.impl.wx.WXUserApi;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class UserModuleTest extends SignInTestBase {

    /**
     * Only the openid changes between calls; both token extras are fixed, so the wake-up flag can
     * differ only by how this openid compares with the stored user.
     */
    private static Intent qqLaunch(String openId) {
        return new Intent().putExtra(QQUserModule.EXTRA_OPEN_ID, openId)
                .putExtra(QQUserModule.EXTRA_ACCESS_TOKEN, "atk").putExtra(QQUserModule.EXTRA_PAY_TOKEN, "ptk");
    }

    /**
     * Returns the openid of the QQ login result, so that later launch intents can name the same
     * user.
     */
    private String qqLogin() {
        YSDKApi.login(ePlatform.QQ);
        return await(logins).open_id;
    }

    @Test
    public void wakeUpIsComparedWithTheStoredUser() {
        startSdk();
        YSDKApi.handleIntent(qqLaunch("someone"));
        // No login has happened yet, so the flag is 3301. This one intent also sets QQ as both the
        // launch platform and the start platform.
        assertEquals("no stored user", 3301, await(wakeups).flag);
        assertEquals(ePlatform.QQ, UserApi.getInstance().getLaunchPlatform());
        assertEquals(ePlatform.QQ, UserApi.getInstance().getStartPlatform());

        String openId = qqLogin();
        YSDKApi.handleIntent(qqLaunch(openId));
        assertEquals("the same user", 3302, await(wakeups).flag);
        YSDKApi.handleIntent(qqLaunch("someone else"));
        assertEquals("another user", 3303, await(wakeups).flag);

        // A WX callback intent that carries errCode 103004 produces a wake-up whose flag is 3302,
        // not the 3303 that a different user gave just before.
        YSDKApi.handleIntent(new Intent().putExtra("wx_callback", "onReq").putExtra("wx_errCode", 103004));
        assertEquals("a platform-reported 103004 stays", 3302, await(wakeups).flag);
        YSDKApi.handleIntent(new Intent().putExtra("unrelated", 1));
        YSDKApi.handleIntent(null);
        // Idling the main looper first lets any queued callback run before the queue is checked,
        // so the empty queue shows that neither the unrelated intent nor null caused a wake-up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no wake-up for other intents", wakeups.isEmpty());
    }

    @Test
    public void sameUserWakeUpLogsInOnTheNextResumeOnly() {
        startSdk();
        String openId = qqLogin();
        YSDKApi.handleIntent(qqLaunch(openId));
        await(wakeups);

        // The first resume after a same-user wake-up gives exactly one login result. The second
        // resume gives none, so the wake-up is consumed only once.
        YSDKApi.onResume(activity);
        // Only WeChat logs in with a launch record; for QQ the game is told to log in (3100).
        assertEquals(3100, await(logins).flag);
        YSDKApi.onResume(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logins.isEmpty());
    }

    @Test
    public void logoutClearsRecordsAndTellsInnerListeners() {
        final List<UserLoginRet> inner = new ArrayList<>();
        // The collector is added before startSdk, so it also sees the start-up results. The list
        // comes from a static accessor, which is why it is cleared at the end of the test.
        UserApi.getInnerLoginListener().add(inner::add);
        startSdk();
        qqLogin();
        assertEquals(0, QQUserApi.getInstance().getLoginRecord().ret);

        UserApi.getInstance().logout();

        // The last inner notification is the logout's result: login type 3 with flag 3100.
        assertEquals(3, inner.get(inner.size() - 1).getLoginType());
        assertEquals(3100, inner.get(inner.size() - 1).flag);
        // After logout the QQ and WX records both read 3100 and the guest openid is empty. A fresh
        // startSdk also returns 3100, so nothing stored survived the logout.
        assertEquals(3100, QQUserApi.getInstance().getLoginRecord().flag);
        assertEquals(3100, WXUserApi.getInstance().getLoginRecord().flag);
        assertTrue(GuestUserApi.getInstance().getLoginRecord().open_id.isEmpty());
        assertEquals("a restart finds no record", 3100, startSdk().flag);
        UserApi.getInnerLoginListener().clear();
    }

    @Test
    public void handedOverRecordLogsInWithoutThePlatform() {
        startSdk();
        Intent handedOver = new Intent().putExtra(FreeLoginUserApiImpl.EXTRA_PLATFORM, 1)
                .putExtra(FreeLoginUserApiImpl.EXTRA_OPEN_ID, "free-user").putExtra(FreeLoginUserApiImpl.EXTRA_TOKEN, "tk");
        // The result for request code 7 is ignored when it is RESULT_CANCELED, so platform 1 has
        // no valid record. Only the RESULT_OK call stores it.
        YSDKApi.onActivityResult(7, Activity.RESULT_CANCELED, handedOver);
        assertFalse(FreeLoginUserApiImpl.getInstance().isLoginInfoVaild(1));
        YSDKApi.onActivityResult(7, Activity.RESULT_OK, handedOver);

        // A QQ login then completes from the handed-over record: the result and UserApi's record
        // both carry the openid free-user.
        YSDKApi.login(ePlatform.QQ);
        UserLoginRet ret = await(logins);
        assertLoggedIn(ret, 1);
        assertEquals("free-user", ret.open_id);
        assertEquals("free-user", UserApi.getInstance().getLoginRecord().open_id);

        // It is valid for its own platform only: WeChat logs in as usual.
        assertFalse(FreeLoginUserApiImpl.getInstance().isLoginInfoVaild(2));
    }

    @Test
    public void wxFlagsMapToTheGameFlags() {
        // Worked mappings: 102001 and 102002 become 0, 2002 and 3103 pass through unchanged,
        // 102003 becomes 3100, and 100105 becomes 2004.
        UserModule module = new UserModule();
        assertEquals(0, module.mapWXUserFlag(102001));
        assertEquals(0, module.mapWXUserFlag(102002));
        assertEquals(2002, module.mapWXUserFlag(2002));
        assertEquals(3103, module.mapWXUserFlag(3103));
        assertEquals(3100, module.mapWXUserFlag(102003));
        assertEquals(2004, module.mapWXUserFlag(100105));
    }
}

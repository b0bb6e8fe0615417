/*
 * Feeds hand-made guest login replies straight into the guest module's reply handler. It checks
 * how the judge_login and visitor_login objects change the login's flag, the visitor state and the
 * stored record. reply builds the JSON with the extra fragment appended, runs the handler, and
 * waits for the listener's result, so startSdk must run first.
 */
package com.tencent.ysdk.shell.module.user.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.shell.libware.util.SafeJSONObject;
import com.tencent.ysdk.shell.module.antiaddiction.AntiAddictionApi;
import com.tencent.ysdk.shell.module.user.impl.guest.GuestUserApi;
import com.tencent.ysdk.shell.module.user.impl.guest.GuestUserModule;
import com.tencent.ysdk.shell.module.user.impl.guest.request.GuestUserLoginResponse;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The anti-addiction rules on a guest login reply, through the guest module's reply handler.
 */
public class AntiAddictionTest extends SignInTestBase {

    private UserLoginRet reply(String antiAddictionData, boolean isCheckRealName) throws Exception {
        GuestUserLoginResponse response = new GuestUserLoginResponse();
        // antiAddictionData is spliced in after pay_token, so it must be empty or start with a
        // comma.
        response.parseSuccessResponse(200, new SafeJSONObject("{\"ret\":0,\"flag\":0,\"msg\":\"ok\","
                + "\"openid\":\"Gfromreply\",\"pay_token\":\"ptk\"" + antiAddictionData + "}"));
        GuestUserModule module = GuestUserApi.getInstance().mModule;
        // The handler is an inner class, so it is created on the module instance; its second
        // argument is the isCheckRealName switch.
        module.new GuestUserCheckResponesHandler(0, isCheckRealName).onResponse(response);
        return await(logins);
    }

    private static String storedOpenId() {
        return GuestUserApi.getInstance().getLoginRecord().open_id;
    }

    @Test
    public void rulesDecideHowTheLoginEnds() throws Exception {
        startSdk();

        assertEquals(0, reply("", false).flag);
        assertFalse(AntiAddictionApi.getInstance().isVisitorState());
        // Logging out clears the record, so the next storedOpenId check sees only what a later
        // reply stores.
        GuestUserApi.getInstance().logout();

        assertEquals(3103, reply(",\"judge_login\":{\"need_realname\":1}", false).flag);
        assertEquals("a failed check is not stored", "", storedOpenId());
        // With isCheckRealName true, need_realname plus allow_visitor ends in a failure flag. In
        // visitorAllowedLogsInAgainAsAVisitor, with it false, the same data ends differently.
        assertEquals(3101, reply(",\"judge_login\":{\"need_realname\":1,\"allow_visitor\":1}", true).flag);

        UserLoginRet visitor = reply(",\"visitor_login\":{\"is_visitor\":1}", false);
        assertEquals(0, visitor.flag);
        assertTrue(AntiAddictionApi.getInstance().isVisitorState());
        assertEquals("Gfromreply", storedOpenId());
        GuestUserApi.getInstance().logout();

        // An instruction alone does not fail the login, and the record is stored.
        assertEquals(0, reply(",\"judge_login\":{\"instruction\":{\"type\":1,\"title\":\"t\",\"content\":\"c\"}}", false).flag);
        assertEquals("Gfromreply", storedOpenId());
    }

    @Test
    public void visitorAllowedLogsInAgainAsAVisitor() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        startSdk();

        // Same judge_login as the failing case above, but with isCheckRealName false.
        UserLoginRet ret = reply(",\"judge_login\":{\"need_realname\":1,\"allow_visitor\":1}", false);

        // The second login went to the server, whose own answer it is.
        assertEquals(0, ret.flag);
        assertTrue(ret.open_id.startsWith("G"));
        assertFalse("Gfromreply".equals(ret.open_id));
    }
}

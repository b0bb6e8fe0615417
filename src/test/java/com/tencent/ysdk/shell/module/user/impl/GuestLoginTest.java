/*
 * Runs guest logins through YSDKApi against the local sign-in server. A first login is verified,
 * stored and reported. A repeat on the same device gives the same openid. A stopped server fails
 * the login without touching the stored record.
 */
package com.tencent.ysdk.shell.module.user.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.shell.module.user.impl.guest.GuestUserApi;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GuestLoginTest extends SignInTestBase {

    /** Robolectric's device has no id; a real one always has. */
    @Before
    public void giveTheDeviceAnId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @Test
    public void loginIsVerifiedSavedAndTold() {
        startSdk();
        YSDKApi.login(ePlatform.Guest);
        UserLoginRet ret = await(logins);

        assertLoggedIn(ret, 7);
        assertEquals(1, ret.getUserType());
        assertEquals(5, ret.token.get(0).type);
        assertTrue(ret.token.get(0).value.length() > 0);
        assertEquals(ret.open_id, GuestUserApi.getInstance().getLoginRecord().open_id);

        // The second login on the same device id gives the same openid, but reports user type 0
        // where the first reported 1.
        YSDKApi.login(ePlatform.Guest);
        UserLoginRet again = await(logins);
        assertEquals("the same device is the same guest", ret.open_id, again.open_id);
        assertEquals(0, again.getUserType());
    }

    @Test
    public void serverFailureKeepsTheRecord() {
        startSdk();
        YSDKApi.login(ePlatform.Guest);
        String openId = await(logins).open_id;
        // Stopping the server after one good login leaves a stored record, and its openid must
        // survive the failed request.
        server.stop();

        YSDKApi.login(ePlatform.Guest);
        UserLoginRet ret = await(logins);

        // The module's 100105 reaches the game through the guest mapping as 3000.
        assertEquals(3000, ret.flag);
        // errorCode -1 comes with the mapped flag, as it does in QQLoginTest's server failure.
        assertEquals(-1, ret.errorCode);
        assertEquals(openId, GuestUserApi.getInstance().getLoginRecord().open_id);
    }
}

/*
 * Checks the URLs that the login and user-info requests build, and how a request with no URL
 * fails. The SDK system is initialized on a fresh Robolectric activity before each test. assertUrl
 * compares everything before the query with the expected server and path, then looks each
 * key=value up among the query's values.
 */
package com.tencent.ysdk.shell.framework.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.module.user.impl.guest.request.GuestUserLoginRequest;
import com.tencent.ysdk.shell.module.user.impl.qq.QQUserLoginRet;
import com.tencent.ysdk.shell.module.user.impl.qq.request.QQQureyUserInfoRequest;
import com.tencent.ysdk.shell.module.user.impl.qq.request.QQUserCheckRequest;
import com.tencent.ysdk.shell.module.user.impl.wx.request.WXUserAutoLoginRequest;
import com.tencent.ysdk.shell.module.user.impl.wx.request.WXUserFirstLoginRequest;
import com.tencent.ysdk.shell.module.user.impl.wx.request.WXUserInfoRequest;
import com.tencent.ysdk.shell.module.user.impl.wx.request.WXUserScanForLoginCodeRequest;
import com.tencent.ysdk.shell.module.user.impl.wx.request.WXUserScanForloginResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.LinkedBlockingQueue;

import com.tencent.ysdk.shell.module.user.impl.SignInTestBase;

@RunWith(RobolectricTestRunner.class)
public class RequestUrlTest {

    @Before
    public void setUp() {
        YSDKSystem.getInstance().init(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /** Checks the URL's server and path, then that each key=value pair is among its params. */
    private static void assertUrl(String url, String path, String... params) {
        Uri uri = Uri.parse(url);
        // indexOf must find a '?', or substring(0, -1) throws; every URL checked here carries
        // version and timestamp, so it has a query.
        assertEquals("http://127.0.0.1:17890" + path, url.substring(0, url.indexOf('?')));
        for (String param : params) {
            // The split limit of 2 keeps any '=' inside the value. For "openid=" it gives an empty
            // value, which checks that the parameter is present and empty.
            String[] kv = param.split("=", 2);
            // getQueryParameters returns every value of a repeated key, so a pair passes when any
            // one of them matches.
            assertTrue(url + " has " + param, uri.getQueryParameters(kv[0]).contains(kv[1]));
        }
        assertEquals("1.0.0", uri.getQueryParameter("version"));
        // An absent timestamp makes getQueryParameter return null, and matches then throws instead
        // of failing the assertion.
        assertTrue(uri.getQueryParameter("timestamp").matches("\\d+"));
    }

    @Test
    public void eachRequestBuildsItsUrl() {
        GuestUserLoginRequest guest = new GuestUserLoginRequest("", "rc", null);
        guest.setVisitorSwitch(1);
        assertUrl(guest.getUrl(), "/auth/guest_verify_login", "channel=00000000", "offerid=1000000001",
                "regChannel=rc", "platform=desktop_m_guest_m", "client_hope_switch=0", "visitor_switch=1",
                "appid=1000000001", "openid=");

        QQUserLoginRet qq = new QQUserLoginRet();
        qq.open_id = "Q1";
        qq.access_token = "a/t";
        qq.pay_token = "p";
        // The value "a/t" checks that the slash survives encoding, since getQueryParameters
        // decodes it back.
        assertUrl(new QQUserCheckRequest(0, qq, null).getUrl(), "/auth/qq_verify_login", "atk=a/t", "ptk=p",
                "isCheckATK=1", "isCheckPTK=1", "loginType=0", "platform=desktop_m_qq", "visitor_switch=-1",
                "openid=Q1", "appid=1000000001");
        assertUrl(new QQQureyUserInfoRequest("Q1", "atk", null).getUrl(), "/relation/qq_userinfo",
                "openkey=atk", "openid=Q1");

        assertUrl(new WXUserAutoLoginRequest(9, "W1", "atk", "rtk", "rc", 1, null).getUrl(), "/auth/wx_verify_login",
                "atk=atk", "rtk=rtk", "regChannel=rc", "isCheckATK=1", "loginType=9", "platform=desktop_m_wx",
                "openid=W1", "appid=wx00000000000000a1");
        assertUrl(new WXUserFirstLoginRequest("", "acct.1", 1, null).getUrl(), "/auth/wx_verify_code",
                "code=acct.1", "loginType=1", "client_hope_switch=0", "openid=");
        assertUrl(new WXUserInfoRequest("W1", "atk", null).getUrl(), "/relation/wx_userinfo", "atk=atk", "openid=W1");
        // Only openappid (the second argument), scope and noncestr are checked for the scan
        // request.
        assertUrl(new WXUserScanForLoginCodeRequest("wxid", "qqid", "snsapi_login", "n1", "1", null).getUrl(),
                "/auth/wx_scan_code_login", "openappid=qqid", "scope=snsapi_login", "noncestr=n1");
    }

    @Test
    public void requestWithoutUrlFails() {
        LinkedBlockingQueue<WXUserScanForloginResponse> answers = new LinkedBlockingQueue<>();
        // The callback queues the answer so the test can wait for it with SignInTestBase.await,
        // which also runs the UI thread.
        WXUserScanForLoginCodeRequest request = new WXUserScanForLoginCodeRequest("wxid", "qqid", null, "n1", "1", answers::add);
        // With a null scope, the request builds no URL and returns an empty string.
        assertEquals("", request.getUrl());

        YSDKServer.getInstance().doRequest(request);

        WXUserScanForloginResponse answer = SignInTestBase.await(answers);
        // doRequest does not throw on an empty URL; it reports the failure through the callback,
        // with ret and flag both -1.
        assertEquals(-1, answer.ret);
        assertEquals(-1, answer.flag);
    }
}

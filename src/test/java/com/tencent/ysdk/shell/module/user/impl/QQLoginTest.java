/*
 * Runs QQ logins through YSDKApi against the local sign-in server. It covers a first start with no
 * record, a login that is stored, a restart that logs in again from that record, user-info queries
 * before and after login, and a login while the server is stopped.
 */
package com.tencent.ysdk.shell.module.user.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.user.PersonInfo;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.shell.module.user.UserApi;

import org.junit.Test;

public class QQLoginTest extends SignInTestBase {

    @Test
    public void loginIsCheckedSavedAndTold() {
        // With nothing stored, the start's auto-login cannot succeed, so its flag is a failure
        // code rather than 0.
        assertEquals(3100, startSdk().flag);

        YSDKApi.login(ePlatform.QQ);
        UserLoginRet ret = await(logins);

        assertLoggedIn(ret, 1);
        assertEquals(1, ret.getUserType());
        assertFalse(ret.open_id.isEmpty());
        assertEquals(ret.open_id, UserApi.getInstance().getLoginRecord().open_id);
        assertEquals(1, ret.token.get(0).type);
    }

    @Test
    public void restartLogsInFromTheStoredRecord() {
        startSdk();
        YSDKApi.login(ePlatform.QQ);
        String openId = await(logins).open_id;

        // A second startSdk reruns init on the same activity; the stored record lets the
        // auto-login succeed with the same openid.
        UserLoginRet auto = startSdk();

        assertLoggedIn(auto, 1);
        assertEquals(openId, auto.open_id);
        assertEquals(0, auto.getUserType());
        UserApi.getInstance().localLogin();
        assertEquals(1, await(logins).getLoginType());
    }

    @Test
    public void userInfoComesFromTheServer() {
        startSdk();
        UserApi.getInstance().queryUserInfo(ePlatform.QQ, null);
        // queryUserInfo answers through OnRelationNotify, and without a login it answers with flag
        // -1.
        assertEquals("without a login", -1, await(relations).flag);

        YSDKApi.login(ePlatform.QQ);
        String openId = await(logins).open_id;
        UserApi.getInstance().queryUserInfo(ePlatform.QQ, null);
        UserRelationRet info = await(relations);

        assertEquals(0, info.flag);
        PersonInfo person = info.persons.firstElement();
        assertEquals(openId, person.openId);
        // The expected nickname and picture are built from the openid, so they follow whatever
        // openid the server issued.
        assertEquals("玩家" + openId.substring(1, 7), person.nickName);
        assertEquals("https://avatar.game.example/" + openId + "/100", person.pictureMiddle);
    }

    @Test
    public void serverFailureIsALoginFailure() {
        startSdk();
        server.stop();
        YSDKApi.login(ePlatform.QQ);
        UserLoginRet ret = await(logins);
        assertEquals(1002, ret.flag);
        assertEquals(-1, ret.errorCode);
    }
}

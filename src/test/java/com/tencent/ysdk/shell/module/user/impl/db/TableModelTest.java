/*
 * Checks the table models that keep a login record for each platform (WX, QQ, guest) and WX person
 * info. Before each test YSDKSystem is initialised with a new Robolectric activity, which gives
 * the models a context. The tests check what empty tables return, that a saved record reads back
 * with its fields and a time stamp, that each platform's table is separate from the others, and
 * that clearing removes the record.
 */
package com.tencent.ysdk.shell.module.user.impl.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tencent.ysdk.module.user.PersonInfo;
import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.module.user.impl.guest.GuestUserLoginRet;
import com.tencent.ysdk.shell.module.user.impl.guest.db.GuestUserTableModel;
import com.tencent.ysdk.shell.module.user.impl.qq.db.QQUserTableModel;
import com.tencent.ysdk.shell.module.user.impl.wx.WXUserLoginRet;
import com.tencent.ysdk.shell.module.user.impl.wx.db.WXUserTableModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TableModelTest {

    @Before
    public void setUp() {
        // Robolectric gives each test a new application, so every test starts with empty tables.
        YSDKSystem.getInstance().init(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void emptyTablesGiveAnEmptyFailedRecord() {
        // An empty table gives a record with an empty openid and a nonzero ret rather than null.
        // The empty QQ record still carries platform 1. An unknown openid gives null person info.
        assertEquals("", WXUserTableModel.readLastUserLoginRet().open_id);
        assertNotEquals(0, WXUserTableModel.readLastUserLoginRet().ret);
        assertNotEquals(0, QQUserTableModel.readLastUserLoginRet().ret);
        assertEquals(1, QQUserTableModel.readLastUserLoginRet().platform);
        assertNotEquals(0, GuestUserTableModel.readLastUserLoginRet().ret);
        assertNull(WXUserTableModel.readPersonInfoByOpenId("W1"));
    }

    @Test
    public void savedRecordReadsBackStampedAndClears() {
        WXUserLoginRet wx = new WXUserLoginRet();
        wx.open_id = "W1";
        wx.refresh_token = "rtk";
        wx.refresh_token_expire = 42;
        wx.setRegChannel("rc");
        // Saving stamps update_timestamp on the object passed in: the read-back stamp is positive
        // and equals the one now on wx, and ret reads back as 0.
        assertTrue(WXUserTableModel.saveUserLoginRet(wx));

        WXUserLoginRet read = WXUserTableModel.readLastUserLoginRet();
        assertEquals(0, read.ret);
        assertEquals("W1", read.open_id);
        assertEquals("rtk", read.refresh_token);
        assertEquals(42, read.refresh_token_expire);
        assertEquals("rc", read.getRegChannel());
        assertTrue(read.update_timestamp > 0);
        assertEquals(wx.update_timestamp, read.update_timestamp);

        GuestUserLoginRet guest = new GuestUserLoginRet();
        guest.open_id = "G1";
        guest.pay_token = "ptk";
        // Saving a guest record leaves the WX record readable, so the two platforms' records do
        // not overwrite each other.
        GuestUserTableModel.saveUserLoginRet(guest);
        assertEquals("ptk", GuestUserTableModel.readLastUserLoginRet().pay_token);
        assertEquals("W1", WXUserTableModel.readLastUserLoginRet().open_id);

        // clearUserLoginRet returns 1 for the one row it removed. After that, reads give the empty
        // record again.
        assertEquals(1, WXUserTableModel.clearUserLoginRet());
        assertEquals("", WXUserTableModel.readLastUserLoginRet().open_id);

        PersonInfo person = new PersonInfo();
        person.openId = "W1";
        person.nickName = "nick";
        // Person info is kept apart from the login record and is found by openId even after that
        // record is cleared.
        WXUserTableModel.savePersonInfo(person);
        assertEquals("nick", WXUserTableModel.readPersonInfoByOpenId("W1").nickName);
    }
}

/*
 * Keeps WeChat logins and person records in wx.db through UserDatabase, which is given four extra
 * token columns. This class only moves the four token fields of a WXUserLoginRet into and out of
 * ContentValues and hands everything else to UserDatabase. Every call builds a new UserDatabase,
 * so no state is held here between calls.
 */
package com.tencent.ysdk.shell.module.user.impl.wx.db;

import android.content.ContentValues;

import com.tencent.ysdk.module.user.PersonInfo;
import com.tencent.ysdk.shell.module.user.impl.UserDatabase;
import com.tencent.ysdk.shell.module.user.impl.wx.WXUserLoginRet;

/**
 * The WeChat records in wx.db.
 */
public class WXUserTableModel {

    /**
     * The second argument declares the extra columns in SQL. The keys used in saveUserLoginRet and
     * readLastUserLoginRet must match these column names.
     */
    private static UserDatabase database() {
        return new UserDatabase("wx.db", "access_token TEXT, access_token_expire INTEGER,"
                + " refresh_token TEXT, refresh_token_expire INTEGER");
    }

    public static boolean saveUserLoginRet(WXUserLoginRet ret) {
        ContentValues tokens = new ContentValues();
        tokens.put("access_token", ret.access_token);
        tokens.put("access_token_expire", ret.access_token_expire);
        tokens.put("refresh_token", ret.refresh_token);
        tokens.put("refresh_token_expire", ret.refresh_token_expire);
        return database().saveLogin(ret, tokens);
    }

    /**
     * The newest record; an empty one, never null, when there is none.
     */
    public static WXUserLoginRet readLastUserLoginRet() {
        WXUserLoginRet ret = new WXUserLoginRet();
        // ret is passed to readLastLogin together with the table. A null result leaves the four
        // token fields at their defaults.
        ContentValues values = database().readLastLogin(ret);
        if (values != null) {
            ret.access_token = values.getAsString("access_token");
            ret.access_token_expire = values.getAsLong("access_token_expire");
            ret.refresh_token = values.getAsString("refresh_token");
            ret.refresh_token_expire = values.getAsLong("refresh_token_expire");
        }
        return ret;
    }

    public static int clearUserLoginRet() {
        return database().clearLogin();
    }

    public static boolean savePersonInfo(PersonInfo info) {
        return database().savePerson(info);
    }

    public static PersonInfo readPersonInfoByOpenId(String openId) {
        return database().readPerson(openId);
    }
}

/*
 * Stores guest logins in guest.db and reads them back. The shared UserDatabase keeps the common
 * login fields, and this class adds a single pay_token column that it writes from
 * GuestUserLoginRet and reads back into it.
 */
package com.tencent.ysdk.shell.module.user.impl.guest.db;

import android.content.ContentValues;

import com.tencent.ysdk.shell.module.user.impl.UserDatabase;
import com.tencent.ysdk.shell.module.user.impl.guest.GuestUserLoginRet;

/**
 * The guest records in guest.db.
 */
public class GuestUserTableModel {

    private static UserDatabase database() {
        // A new UserDatabase is built on every call. The column list must name every key that
        // saveUserLoginRet puts and readLastUserLoginRet reads.
        return new UserDatabase("guest.db", "pay_token TEXT");
    }

    public static boolean saveUserLoginRet(GuestUserLoginRet ret) {
        ContentValues tokens = new ContentValues();
        tokens.put("pay_token", ret.pay_token);
        return database().saveLogin(ret, tokens);
    }

    /**
     * The newest record; an empty one, never null, when there is none.
     */
    public static GuestUserLoginRet readLastUserLoginRet() {
        GuestUserLoginRet ret = new GuestUserLoginRet();
        // A null values object means no stored row, so ret is returned as readLastLogin left it
        // and pay_token keeps its default.
        ContentValues values = database().readLastLogin(ret);
        if (values != null) {
            ret.pay_token = values.getAsString("pay_token");
        }
        return ret;
    }

    public static int clearUserLoginRet() {
        return database().clearLogin();
    }
}

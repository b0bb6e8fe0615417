/*
 * Maps QQUserLoginRet onto qq.db. The shared UserDatabase stores the common login fields, and this
 * class supplies four extra columns for the access and pay tokens and their expiry seconds.
 * saveUserLoginRet and readLastUserLoginRet must use exactly the column names in the schema
 * string. savePersonInfo writes through the same database.
 */
package com.tencent.ysdk.shell.module.user.impl.qq.db;

import android.content.ContentValues;

import com.tencent.ysdk.module.user.PersonInfo;
import com.tencent.ysdk.shell.module.user.impl.UserDatabase;
import com.tencent.ysdk.shell.module.user.impl.qq.QQUserLoginRet;

/**
 * The QQ records in qq.db.
 */
public class QQUserTableModel {

    private static UserDatabase database() {
        // A new UserDatabase is built on every call. The expiry columns are INTEGER so that the
        // long second values are stored as numbers.
        return new UserDatabase("qq.db", "access_token TEXT, access_token_expire INTEGER,"
                + " pay_token TEXT, pay_token_expire INTEGER");
    }

    public static boolean saveUserLoginRet(QQUserLoginRet ret) {
        ContentValues tokens = new ContentValues();
        tokens.put("access_token", ret.access_token);
        tokens.put("access_token_expire", ret.access_token_expire);
        tokens.put("pay_token", ret.pay_token);
        tokens.put("pay_token_expire", ret.pay_token_expire);
        return database().saveLogin(ret, tokens);
    }

    /**
     * The newest record; an empty one, never null, when there is none.
     */
    public static QQUserLoginRet readLastUserLoginRet() {
        QQUserLoginRet ret = new QQUserLoginRet();
        ContentValues values = database().readLastLogin(ret);
        // A null values object means no stored row; the token fields then keep QQUserLoginRet's
        // defaults.
        if (values != null) {
            ret.access_token = values.getAsString("access_token");
            ret.access_token_expire = values.getAsLong("access_token_expire");
            ret.pay_token = values.getAsString("pay_token");
            ret.pay_token_expire = values.getAsLong("pay_token_expire");
        }
        return ret;
    }

    public static int clearUserLoginRet() {
        return database().clearLogin();
    }

    public static boolean savePersonInfo(PersonInfo info) {
        return database().savePerson(info);
    }
}

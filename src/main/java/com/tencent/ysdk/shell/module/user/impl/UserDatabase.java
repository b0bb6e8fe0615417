/*
 * Keeps one platform's login state across app restarts in an SQLite file named by the caller. The
 * login table has one row per open id: the shared columns, the platform's own token columns placed
 * into its schema, and a timestamp in seconds. readLastLogin picks the row with the largest
 * timestamp, so the last saved login wins. The person table caches user info by open id. Each
 * method opens the database and closes it through try-with-resources before returning.
 */
package com.tencent.ysdk.shell.module.user.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tencent.ysdk.module.user.PersonInfo;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.shell.framework.YSDKSystem;

/**
 * A platform's SQLite database: its login records by open id (the common fields of UserLoginRet
 * plus the platform's token columns) and the person infos its user info queries gave.
 */
public class UserDatabase extends SQLiteOpenHelper {

    private static final String LOGIN_TABLE = "login";
    private static final String PERSON_TABLE = "person";

    /**
     * Column definitions placed word for word into the CREATE TABLE text, so they must be valid
     * SQL and must not repeat a shared column name, or table creation fails.
     */
    private final String mTokenColumns;

    /**
     * tokenColumns: the platform's own columns, as in CREATE TABLE ("access_token TEXT, ...").
     */
    public UserDatabase(String name, String tokenColumns) {
        // Version 1 with no cursor factory; the helper creates the file on the first
        // getWritableDatabase or getReadableDatabase call, which is when onCreate runs.
        super(YSDKSystem.getInstance().getApplicationContext(), name, null, 1);
        mTokenColumns = tokenColumns;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // open_id is the primary key, so there is one row per user. With tokenColumns
        // "access_token TEXT" the table reads (open_id TEXT PRIMARY KEY, pf TEXT, pf_key TEXT,
        // nick_name TEXT, reg_channel TEXT, user_type INTEGER, access_token TEXT, update_timestamp
        // INTEGER).
        db.execSQL("CREATE TABLE " + LOGIN_TABLE + " (open_id TEXT PRIMARY KEY, pf TEXT, pf_key TEXT, nick_name TEXT,"
                + " reg_channel TEXT, user_type INTEGER, " + mTokenColumns + ", update_timestamp INTEGER)");
        // The person table is the same for every platform; its columns match the PersonInfo fields
        // that savePerson and readPerson copy.
        db.execSQL("CREATE TABLE " + PERSON_TABLE + " (open_id TEXT PRIMARY KEY, nick_name TEXT, gender TEXT,"
                + " picture_small TEXT, picture_middle TEXT, picture_large TEXT, province TEXT, city TEXT,"
                + " country TEXT, user_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores the record's common fields and the given token values, stamping update_timestamp
     * (seconds) on both the row and the record.
     */
    public boolean saveLogin(UserLoginRet ret, ContentValues tokens) {
        // Milliseconds are divided down to whole seconds, e.g. 5999 ms becomes 5. Two different
        // users saved within the same second get the same value, and the query in readLastLogin
        // does not fix which of them it returns.
        ret.update_timestamp = System.currentTimeMillis() / 1000;
        // Starts from a copy of the tokens, so the shared fields put after it overwrite any token
        // entry with the same key, and the caller's values are not changed.
        ContentValues values = new ContentValues(tokens);
        values.put("open_id", ret.open_id);
        values.put("pf", ret.pf);
        values.put("pf_key", ret.pf_key);
        values.put("nick_name", ret.nick_name);
        values.put("reg_channel", ret.getRegChannel());
        values.put("user_type", ret.getUserType());
        values.put("update_timestamp", ret.update_timestamp);
        try (SQLiteDatabase db = getWritableDatabase()) {
            // CONFLICT_REPLACE deletes this open id's old row and inserts the new one, so a column
            // missing from values becomes null instead of keeping its old value; -1 means the
            // insert failed.
            return db.insertWithOnConflict(LOGIN_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
        }
    }

    /**
     * Fills ret from the newest record, as a success, and returns that record's columns; with no
     * record ret stays as it is and null is returned.
     */
    public ContentValues readLastLogin(UserLoginRet ret) {
        // Sorted newest first with a limit of 1, so at most one row is read.
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor cursor = db.query(LOGIN_TABLE, null, null, null, null, null, "update_timestamp DESC", "1")) {
            // An empty table returns null before ret is touched.
            if (!cursor.moveToFirst()) {
                return null;
            }
            ContentValues values = new ContentValues();
            // Copies every column, token columns included, so the caller reads its platform's
            // tokens from the returned values; ret's own token list is not filled here.
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            // ret and flag 0 mark a success; any fields of ret not set below keep the values they
            // had.
            ret.ret = 0;
            ret.flag = 0;
            ret.open_id = values.getAsString("open_id");
            ret.pf = values.getAsString("pf");
            ret.pf_key = values.getAsString("pf_key");
            ret.nick_name = values.getAsString("nick_name");
            ret.setRegChannel(values.getAsString("reg_channel"));
            ret.setUserType(values.getAsInteger("user_type"));
            // saveLogin always writes update_timestamp, so rows it stored have a value to unbox
            // here.
            ret.update_timestamp = values.getAsLong("update_timestamp");
            return values;
        }
    }

    /**
     * Deletes every login record and returns how many there were.
     */
    public int clearLogin() {
        try (SQLiteDatabase db = getWritableDatabase()) {
            // A null where clause deletes every row, and the count is returned, e.g. 3 for three
            // records.
            return db.delete(LOGIN_TABLE, null, null);
        }
    }

    /**
     * Stores or replaces the row of info's open id; null fields are stored as SQL nulls.
     */
    public boolean savePerson(PersonInfo info) {
        ContentValues values = new ContentValues();
        values.put("open_id", info.openId);
        values.put("nick_name", info.nickName);
        values.put("gender", info.gender);
        values.put("picture_small", info.pictureSmall);
        values.put("picture_middle", info.pictureMiddle);
        values.put("picture_large", info.pictureLarge);
        values.put("province", info.province);
        values.put("city", info.city);
        values.put("country", info.country);
        values.put("user_id", info.userId);
        try (SQLiteDatabase db = getWritableDatabase()) {
            return db.insertWithOnConflict(PERSON_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
        }
    }

    /**
     * The stored info of openId, or null.
     */
    public PersonInfo readPerson(String openId) {
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor cursor = db.query(PERSON_TABLE, null, "open_id = ?", new String[]{openId}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Built as UserInnerPersonInfo, so the result also supports setPicURLs while the
            // return type stays PersonInfo.
            PersonInfo info = new UserInnerPersonInfo();
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing; every
            // column read here comes from onCreate's schema.
            info.openId = cursor.getString(cursor.getColumnIndexOrThrow("open_id"));
            info.nickName = cursor.getString(cursor.getColumnIndexOrThrow("nick_name"));
            info.gender = cursor.getString(cursor.getColumnIndexOrThrow("gender"));
            info.pictureSmall = cursor.getString(cursor.getColumnIndexOrThrow("picture_small"));
            info.pictureMiddle = cursor.getString(cursor.getColumnIndexOrThrow("picture_middle"));
            info.pictureLarge = cursor.getString(cursor.getColumnIndexOrThrow("picture_large"));
            info.province = cursor.getString(cursor.getColumnIndexOrThrow("province"));
            info.city = cursor.getString(cursor.getColumnIndexOrThrow("city"));
            info.country = cursor.getString(cursor.getColumnIndexOrThrow("country"));
            info.userId = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
            return info;
        }
    }
}

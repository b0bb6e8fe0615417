/*
 * Persists Java-serializable objects in a private SharedPreferences file by serializing them and
 * storing the bytes as an uppercase hex string under a key. save writes through bytesToHexString,
 * read reverses this with stringToBytes and ObjectInputStream, and delete removes the key. Every
 * public method except stringToBytes is synchronized on the class, so reads, writes and deletes do
 * not interleave.
 */
package com.tencent.ysdk.shell.module.msgbox.impl;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.libware.file.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectStorageHelper {
    private static final String TAG = "YSDK.ObjectStorageHelper";
    private static String FILENAME = "OBJECT_STORAGE_SP";

    private ObjectStorageHelper() {}

    /**
     * Returns null instead of throwing when the application context cannot supply preferences;
     * each caller then does nothing.
     */
    private static @Nullable
    synchronized SharedPreferences build() {
        SharedPreferences sp = null;
        try {
            sp = YSDKSystem.getInstance().getApplicationContext().
                    getSharedPreferences(FILENAME, Activity.MODE_PRIVATE);
        } catch (Exception e) {
            Logger.d(TAG, e.getLocalizedMessage());
        }
        return sp;
    }

    /**
     * Masks each byte to 0..255 and writes it as two uppercase digits, padding with a leading
     * zero: byte 10 becomes "0A", and byte -1 becomes 255, then "FF". Null input gives null, and
     * an empty array gives an empty string.
     */
    private static String bytesToHexString(byte[] bArry) {
        if (bArry == null) {
            return null;
        }
        if (bArry.length == 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer(bArry.length);
        String sTemp;
        for (int i = 0; i < bArry.length; i++) {
            sTemp = Integer.toHexString(0xFF & bArry[i]);
            if (sTemp.length() < 2)
                sb.append(0);
            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }

    public static synchronized void delete(String key) {
        SharedPreferences sp = build();
        if (sp == null) return;
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        // commit writes synchronously, so the removal is stored when delete returns.
        editor.commit();
    }

    /**
     * Gives the high digit's value already multiplied by 16, using character codes: '7' is 55 - 48
     * = 7, giving 112, and 'C' is 67 - 55 = 12, giving 192. Any character outside 0-9 and A-F
     * gives null.
     */
    private static Integer generateHiNum(char hi) {
        if (hi >= '0' && hi <= '9') {
            //第一个数为0~9
            return (hi - 48) * 16;
        } else if (hi >= 'A' && hi <= 'F') {
            //第一个数为A~F
            return (hi - 55) * 16;
        } else {
            return null;
        }
    }

    /**
     * The low digit on the same scale without the factor 16; null outside 0-9 and A-F.
     */
    private static Integer generateLowNum(char low) {
        if (low >= '0' && low <= '9') {
            return low - 48;
        } else if (low >= 'A' && low <= 'F') {
            return low - 55;
        } else {
            return null;
        }
    }

    public static synchronized Object read(String key) {
        try {
            SharedPreferences sp = build();
            if (sp == null) return null;
            Object result = null;
            // A missing key or an empty stored string yields null. Invalid hex makes stringToBytes
            // return null, the ByteArrayInputStream constructor then throws, and the catch also
            // returns null.
            if (sp.contains(key)) {
                String dataStr = sp.getString(key, "");
                if (!TextUtils.isEmpty(dataStr)) {
                    byte[] datas = stringToBytes(dataStr);
                    ByteArrayInputStream bais = new ByteArrayInputStream(datas);
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    result = ois.readObject();
                }
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 保存对象
     */
    public static synchronized void save(String key, Object obj) {
        try {
            SharedPreferences sp = build();
            if (sp == null) return;
            SharedPreferences.Editor editor = sp.edit();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(baos);
            // An object that cannot be serialized throws an IOException subtype here; it is
            // logged, and nothing is committed, so any stored value stays as it was.
            out.writeObject(obj);
            String objVal = bytesToHexString(baos.toByteArray());
            editor.putString(key, objVal);
            editor.commit();
        } catch (IOException e) {
            Logger.d(TAG, e.getLocalizedMessage());
        }
    }

    /******************Hex String Decoder****************/
    public static byte[] stringToBytes(String datas) {
        // Uppercasing and trimming first lets lowercase hex decode too. An odd length returns
        // null.
        String newDatas = datas.toUpperCase().trim();
        if (newDatas.length() % 2 != 0) return null;
        byte[] resultDatas = new byte[newDatas.length() / 2];
        for (int i = 0; i < newDatas.length(); i++) {
            char FisrtBit = newDatas.charAt(i);
            Integer tempHi = generateHiNum(FisrtBit);
            if (tempHi == null) {
                return null;
            }
            // The index advances twice per pair, leaving i odd, so i / 2 is the pair's index: for
            // "0AFF", i = 1 stores 0x0A at index 0, and i = 3 stores 255, cast to -1, at index 1.
            char lastBit = newDatas.charAt(++i);
            Integer tempLo = generateLowNum(lastBit);
            if (tempLo == null) {
                return null;
            }
            int newResult = tempHi + tempLo;
            resultDatas[i / 2] = (byte) newResult;
        }
        return resultDatas;
    }

}

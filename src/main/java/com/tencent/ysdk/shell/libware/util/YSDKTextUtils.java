/*
 * Holds one text test, used where a blank setting or field must count as missing.
 */
package com.tencent.ysdk.shell.libware.util;

public class YSDKTextUtils {

    /**
     * True for null and for a string of only white space.
     */
    public static boolean ckIsEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }
}

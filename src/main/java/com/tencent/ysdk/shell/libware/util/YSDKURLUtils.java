/*
 * Encodes query values for a URL as UTF-8 form encoding, so a space becomes "+".
 */
package com.tencent.ysdk.shell.libware.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class YSDKURLUtils {

    /**
     * The UTF-8 URL encoding of value; null gives "".
     */
    public static String getUrlEncodeValue(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}

/*
 * A JSONObject built from JSON text; malformed input makes the constructor throw JSONException,
 * and nothing is added to JSONObject.
 */
package com.tencent.ysdk.shell.libware.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON of a server reply or a setting. Its getters throw like JSONObject's.
 */
public class SafeJSONObject extends JSONObject {

    public SafeJSONObject(String json) throws JSONException {
        super(json);
    }
}

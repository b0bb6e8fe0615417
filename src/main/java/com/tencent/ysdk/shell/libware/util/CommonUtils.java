/*
 * Turns an Android Bundle into a vector of key and text pairs, for code that works with KVPair
 * lists.
 */
package com.tencent.ysdk.shell.libware.util;

import android.os.Bundle;

import com.tencent.ysdk.framework.common.KVPair;

import java.util.Vector;

public class CommonUtils {

    /**
     * Every entry of the bundle as a key and the string of its value; null gives an empty list.
     */
    public static Vector<KVPair> bundleToVector(Bundle bundle) {
        Vector<KVPair> pairs = new Vector<KVPair>();
        if (bundle == null) {
            return pairs;
        }
        for (String key : bundle.keySet()) {
            // String.valueOf turns a null value into the text "null" and any other object into its
            // toString; pairs follow the order of the bundle's key set.
            pairs.add(new KVPair(key, String.valueOf(bundle.get(key))));
        }
        return pairs;
    }
}

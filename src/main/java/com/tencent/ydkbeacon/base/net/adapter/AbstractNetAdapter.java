/*
 * Defines the contract for network back ends, where each subclass sends a request and reports the
 * result through a callback, plus shared connect and read timeout values.
 */
package com.tencent.ydkbeacon.base.net.adapter;

import com.tencent.ydkbeacon.base.net.BResponse;
import com.tencent.ydkbeacon.base.net.call.Callback;
import com.tencent.ydkbeacon.base.net.call.JceRequestEntity;
import com.tencent.ydkbeacon.base.net.call.RequestEntity;

public abstract class AbstractNetAdapter {
    public static final int CONNECT_TIMEOUT = 30000;
    public static final int READ_TIMEOUT    = 10000;

    public abstract void request(RequestEntity requestEntity, Callback<BResponse> callback);

    /**
     * Overload for JCE request entities, whose callback receives the raw response bytes instead of
     * a BResponse.
     */
    public abstract void request(JceRequestEntity requestEntity, Callback<byte[]> callback);
}

/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.opensdk), which is not available here: only
 * what this app calls.
 */
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class SendAuth {
    /**
     * Asks WeChat to authorise the user for scope; state comes back unchanged.
     */
    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }
}

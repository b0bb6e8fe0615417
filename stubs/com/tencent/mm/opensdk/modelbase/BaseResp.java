/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.opensdk), which is not available here: only
 * what this app calls.
 */
package com.tencent.mm.opensdk.modelbase;

/**
 * WeChat's answer codes, as the answer's wx_errCode carries them.
 */
public abstract class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
        int ERR_UNSUPPORT = -5;
    }
}

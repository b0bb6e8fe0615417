/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.opensdk), which is not available here: only
 * what this app calls.
 */
package com.tencent.mm.opensdk.modelbase;

/**
 * A request to WeChat; its transaction comes back with the answer.
 */
public abstract class BaseReq {
    public String transaction;
}

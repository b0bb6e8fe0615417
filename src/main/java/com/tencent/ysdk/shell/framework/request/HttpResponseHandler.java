package com.tencent.ysdk.shell.framework.request;

/**
 * Receives a request's parsed reply, on the request's worker thread.
 */
public interface HttpResponseHandler<T> {
    void onResponse(T response);
}

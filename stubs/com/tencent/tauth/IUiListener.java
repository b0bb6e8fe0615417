/*
 * Stand-in for the QQ sign-in SDK (com.tencent.tauth), which is not available here: only what
 * this app calls. See Tencent.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}

package com.tencent.ysdk.shell.module.antiaddiction.listener;

import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;

/**
 * How a login ends when the anti-addiction rules take it over.
 */
public interface LoginAntiAddictCallBack {

    /**
     * The reply carries an instruction for the player; the login stands.
     */
    void onExecuteInstruction(AntiAddictRet ret);

    /**
     * Log in again with this visitor switch, as a real-name check.
     */
    void onRequestLogin(int visitorSwitch);

    /**
     * The user must register a real name first.
     */
    void onRegisterRealName();

    /**
     * The user plays as a visitor.
     */
    void onVisitorLogin();

    /**
     * The real-name check failed again.
     */
    void onRealNameCheckFailed();
}

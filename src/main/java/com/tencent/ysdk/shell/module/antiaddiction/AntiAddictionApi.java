/*
 * Decides whether a login reply hands the login to the anti-addiction flow and, if so, which
 * single callback ends it. The visitor flag is tested first, then the real-name demand, then an
 * instruction; the first match returns true and skips the later tests. One shared instance keeps
 * whether the last judged login was a visitor's, and isVisitorState reads that afterwards.
 */
package com.tencent.ysdk.shell.module.antiaddiction;

import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.module.antiaddiction.listener.LoginAntiAddictCallBack;

import org.json.JSONObject;

/**
 * The anti-addiction rules for a login reply. The reply's visitor data {"is_visitor":1} makes the
 * login a visitor's; its judge data either asks for a real name ({"need_realname":1}, with
 * "allow_visitor":1 when playing as a visitor is allowed) or carries an instruction
 * ({"instruction":{"type":..,"title":..,"content":..}}). A reply with neither is left to the login.
 */
public class AntiAddictionApi {

    private static final String LOG_TAG = "YSDK_ANTIADDICTION";

    private static final AntiAddictionApi sInstance = new AntiAddictionApi();

    /**
     * Volatile, so a read on another thread sees the latest judgment.
     */
    private volatile boolean mVisitorState = false;

    public static AntiAddictionApi getInstance() {
        return sInstance;
    }

    /**
     * Whether the last login that the rules judged is a visitor's.
     */
    public boolean isVisitorState() {
        return mVisitorState;
    }

    /**
     * Returns true when the rules take the login over: the callback then ends it. isCheckRealName
     * marks the second login that onRequestLogin asked for.
     */
    public boolean checkAntiAddictionLoginRules(JSONObject judgeData, JSONObject visitorData,
                                                LoginAntiAddictCallBack callBack, boolean isCheckRealName) {
        // Cleared first, so a login that is not a visitor's never keeps an earlier visitor state,
        // even when the method returns false.
        mVisitorState = false;
        // optInt gives 0 for a missing or non-numeric key, so only an explicit 1 counts. A visitor
        // reply wins even when the judge data also asks for a real name.
        if (visitorData != null && visitorData.optInt("is_visitor") == 1) {
            Logger.d(LOG_TAG, "visitor login");
            mVisitorState = true;
            callBack.onVisitorLogin();
            return true;
        }
        if (judgeData == null) {
            return false;
        }
        if (judgeData.optInt("need_realname") == 1) {
            // On the second login a repeated demand ends as a failure instead of another
            // onRequestLogin, so this path cannot ask for logins over and over.
            if (isCheckRealName) {
                Logger.d(LOG_TAG, "real name check failed");
                callBack.onRealNameCheckFailed();
            } else if (judgeData.optInt("allow_visitor") == 1) {
                Logger.d(LOG_TAG, "no real name: log in again as a visitor");
                callBack.onRequestLogin(1);
            } else {
                Logger.d(LOG_TAG, "no real name: register first");
                callBack.onRegisterRealName();
            }
            // All three real-name branches return true, so the caller leaves the login to the
            // callback.
            return true;
        }
        // An instruction is read only when no real name is demanded; missing type gives 0, and
        // missing title or content gives "".
        JSONObject instruction = judgeData.optJSONObject("instruction");
        if (instruction != null) {
            AntiAddictRet ret = new AntiAddictRet();
            ret.type = instruction.optInt("type");
            ret.title = instruction.optString("title");
            ret.content = instruction.optString("content");
            Logger.d(LOG_TAG, "instruction " + ret);
            callBack.onExecuteInstruction(ret);
            return true;
        }
        // No visitor flag, no real-name demand and no instruction: the caller completes the login
        // itself.
        return false;
    }

    /**
     * The real-name check ended without a login.
     */
    public void onRegisterWindowClose() {
        // Only logs; the visitor state is left as it was.
        Logger.d(LOG_TAG, "real name check closed");
    }
}

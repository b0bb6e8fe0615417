/*
 * Timer task registered under YSDKAutoLogin; each time the timer runs it, the task starts an
 * automatic login through the shared user module.
 */
package com.tencent.ysdk.shell.module.user.impl;

import com.tencent.ysdk.shell.framework.timertask.BaseTask;
import com.tencent.ysdk.shell.module.user.UserApi;

/**
 * After a login, logs in again from the stored record every 30 minutes, which keeps the tokens
 * checked and refreshed before they expire.
 */
public class UserTask extends BaseTask {

    public static final String TASK_NAME = "YSDKAutoLogin";
    /**
     * In seconds, 30 * 60 = 1800; the timer reads it through getMyInterval.
     */
    private static final int INTERVAL = 30 * 60;

    public UserTask() {
        super(TASK_NAME);
    }

    @Override
    public int getMyInterval() {
        return INTERVAL;
    }

    @Override
    public void run() {
        UserApi.getInstance().autoLogin();
    }
}

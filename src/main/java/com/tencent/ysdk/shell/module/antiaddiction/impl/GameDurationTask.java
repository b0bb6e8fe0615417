/*
 * Periodically reports play time to the server as a timing-judgement request. A scheduler runs the
 * task. Each run measures the seconds since the previous run (or since construction), capped at
 * 300, and resets the start mark. It then sends that duration together with the logged-in user's
 * platform, open id and the visitor flag. The server's reply goes to the handler given at
 * construction.
 */
package com.tencent.ysdk.shell.module.antiaddiction.impl;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.shell.framework.request.YSDKServer;
import com.tencent.ysdk.shell.framework.timertask.BaseTask;
import com.tencent.ysdk.shell.module.antiaddiction.impl.http.request.JudgeTimingRequest;
import com.tencent.ysdk.shell.module.antiaddiction.impl.http.requestparam.JudgeTimingRequestParam;
import com.tencent.ysdk.shell.module.user.UserApi;

public class GameDurationTask extends BaseTask {

    public static final String TASK_NAME = "YSDKGameDuration";
    private static final int INTERVAL = 5;
    private static final int MAX_ANTI_DURATION = 300;

    /**
     * Wall-clock seconds marking the start of the current measured span; set at construction and
     * reset by each run.
     */
    private long mStartTime = System.currentTimeMillis() / 1000;
    private boolean mIsVisitorSwitch;
    private AntiAddictModule.JudgeTimingResponseHandler mHandler;

    public GameDurationTask(AntiAddictModule.JudgeTimingResponseHandler handler, boolean visitorSwitch) {
        super(TASK_NAME);
        this.mHandler = handler;
        this.mIsVisitorSwitch = visitorSwitch;
    }


    @Override
    public int getMyInterval() {
        return INTERVAL;
    }

    @Override
    public int getNextEarlyRunTime() {
        return 0;
    }

    /**
     * Seconds elapsed since mStartTime, capped at MAX_ANTI_DURATION: a start at 1000 and a read at
     * 1007 gives 7, while a read at 1400 gives 300. Only the upper bound is clamped, and reading
     * does not reset the start mark.
     */
    public int getDuration(){
        long currentTime = System.currentTimeMillis() / 1000;
        int duration = (int) (currentTime - mStartTime);
        if(duration >= MAX_ANTI_DURATION){
            duration = MAX_ANTI_DURATION;
        }
        return duration;
    }

    @Override
    public void run() {
        int duration = getDuration();
        // Reset right after measuring so the next report covers only the span after this one, with
        // no overlap or gap.
        mStartTime = System.currentTimeMillis() / 1000;
        UserLoginRet userLoginRet = UserApi.getInstance().getLoginRecord();

        JudgeTimingRequestParam judgeTimingRequestParam = new JudgeTimingRequestParam();
        judgeTimingRequestParam.factType = 12;
        judgeTimingRequestParam.platform = ePlatform.getEnum(userLoginRet.platform);
        judgeTimingRequestParam.openId = userLoginRet.open_id;
        judgeTimingRequestParam.duration = duration;
        judgeTimingRequestParam.visitorSwitch = mIsVisitorSwitch ? 1 : 0;

        JudgeTimingRequest judgeTimingRequest = new JudgeTimingRequest(judgeTimingRequestParam, mHandler);
        YSDKServer.getInstance().doRequest(judgeTimingRequest);
    }
}

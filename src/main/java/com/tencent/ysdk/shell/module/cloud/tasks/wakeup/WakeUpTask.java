/*
 * A Runnable that tries to start another package's service and reports the outcome. run first
 * fires startService with an intent tagged with the caller's package name and a via marker, then
 * calls realWakeUp. realWakeUp tries to bind the same service and, if binding fails, starts an
 * instrumentation component of that package instead. A failed fallback resubmits this same object
 * to the thread manager until retryCount reaches retryTimes. The final outcome is reported as a
 * stat event, with wake_up_type 0 for bind and 1 for instrumentation.
 */
package com.tencent.ysdk.shell.module.cloud.tasks.wakeup;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.libware.thread.YSDKThreadManager;
import com.tencent.ysdk.shell.module.stat.StatHelper;
import com.tencent.ysdk.shell.module.user.UserApi;

import java.util.HashMap;
import java.util.Map;

public class WakeUpTask implements Runnable
{
    private YSDKThreadManager threadManager;
    private static final String TAG = "YSDK WakeUpTask";
    /**
     * retryTimes is the configured limit. retryCount is this instance's counter, and it persists
     * across retries because the same object is rerun.
     */
    private int retryTimes;
    private int retryCount;
    /**
     * Application context taken at construction; if it is null, run returns without doing
     * anything.
     */
    private Context context;

    public WakeUpTask(int retryTimes)
    {
        this.retryTimes = retryTimes;
        this.context = YSDKSystem.getInstance().getApplicationContext();
        this.threadManager = YSDKThreadManager.getInstance();
    }

    /**
     * An explicit component in a fixed package; the extras tell the service which app asked and by
     * what route.
     */
    public Intent getMyAppIntent(Context context)
    {
        Intent intent = new Intent();
        intent.putExtra(WakeUpManager.KEY_FROM, context.getPackageName());
        intent.putExtra(WakeUpManager.KEY_VIA, WakeUpManager.KEY_YSDK);
        intent.setComponent(new ComponentName("com.tencent.android.qqdownloader",
                "com.tencent.assistant.sdk.SDKSupportService"));
        return intent;
    }

    public boolean realWakeUp(Context context)
    {

        // Both callbacks are empty; the connection exists only so that bindService can be called
        // and then undone.
        ServiceConnection serviceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {

            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {

            }
        };

        boolean bind = context.bindService(getMyAppIntent(context), serviceConnection,
                Context.BIND_AUTO_CREATE);

        // A successful bind counts as a successful wake; it is unbound at once and reported with
        // status 0.
        if (bind)
        {
            context.unbindService(serviceConnection);
            Map<String, String> params = new HashMap<>();
            params.put("wake_up_type", Integer.toString(0));
            reportWakeUpEvent(0, params);
            return true;
        }
        else
        {
            // A failed bind still keeps the connection registered until it is unbound.
            context.unbindService(serviceConnection);
            Bundle bundle = new Bundle();
            bundle.putString(WakeUpManager.KEY_FROM, context.getPackageName());
            bundle.putString(WakeUpManager.KEY_VIA, WakeUpManager.KEY_YSDK);

            ComponentName componentName = new ComponentName("com.tencent.android.qqdownloader",
                    "com.live.watermelon.Instrumentation");
            boolean startResult = context
                    .startInstrumentation(componentName
                            , null
                            , bundle);
            // A retry reruns all of run, including startService and a new bind attempt, and
            // returns false without reporting. Only the last attempt reports. With retryTimes 3
            // there can be up to four instrumentation attempts: counts 0, 1 and 2 retry, and count
            // 3 reports -1.
            if (!startResult && retryCount < retryTimes)
            {
                retryCount++;
                threadManager.start(this);
                return false;
            }
            // 0 means the instrumentation started; -1 means every attempt failed.
            int status = startResult ? 0 : -1;
            Map<String, String> params = new HashMap<>();
            params.put("wake_up_type", Integer.toString(1));
            reportWakeUpEvent(status, params);
            return startResult;
        }
    }

    public void reportWakeUpEvent(int status)
    {
        reportWakeUpEvent(status, null);
    }

    public void reportWakeUpEvent(int status, Map<String, String> params)
    {
        // The login record's platform and open id are attached to every wake event, along with the
        // current time.
        UserLoginRet userLoginRet = UserApi.getInstance().getLoginRecord();
        StatHelper
                .reportApiEventWithDeviceInfo("YSDK_Wake_Up", status, "ysdk wake up yyb",
                        userLoginRet.platform
                        , userLoginRet.open_id,
                        params, System
                                .currentTimeMillis(), true);
    }

    @Override
    public void run()
    {
        try
        {

            if (context == null)
            {
                return;
            }
            Intent intent = getMyAppIntent(context);
            //此处只尝试唤醒
            context.startService(intent);
            realWakeUp(context);

        }
        catch (Exception e)
        {
            // Any exception, from the service calls or from reporting, is reported and ends this
            // attempt without a retry.
            StatHelper.reportStatError(null, e);
        }
    }
}

/*
 * Starts a pull of the newer cloud config and routes the result to ConfigSettingsResolver. A
 * lazily created singleton exposes pullCloudSettings. For allowed scenes it reports a request
 * event, sends a PullNewConfigRequest through YSDKServer and lets PullNewConfigHandler process the
 * reply. The handler reports the raw response first, then resolves the SDK config section only
 * when ret is 0 and that section exists.
 */
package com.tencent.ysdk.shell.module.cloud.newconfig;

import com.tencent.ysdk.shell.framework.dynamic.PluginStatHelper;
import com.tencent.ysdk.shell.framework.request.HttpResponseHandler;
import com.tencent.ysdk.shell.framework.request.YSDKServer;
import com.tencent.ysdk.shell.module.bugly.BuglyApi;
import com.tencent.ysdk.shell.module.cloud.newconfig.request.PullNewConfigRequest;
import com.tencent.ysdk.shell.module.cloud.newconfig.request.PullNewConfigResponse;

import java.util.HashMap;

import org.json.JSONObject;

public class ConfigSettingsManager
{

    /**
     * volatile so that the double-checked creation in getInstance publishes a fully built object.
     */
    private static volatile ConfigSettingsManager instance;

    private ConfigSettingsManager()
    {
    }

    public static ConfigSettingsManager getInstance()
    {
        if (instance == null)
        {
            synchronized (BuglyApi.class)
            {
                // The second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (instance == null)
                {
                    instance = new ConfigSettingsManager();
                }
            }
        }
        return instance;
    }

    public void pullCloudSettings(int scene)
    {
        // Only scenes 0 and 1 start a pull; any other value returns without reporting or sending
        // anything.
        if (scene == 0
                || scene == 1)
        {
            // A new handler and request are made for each call, so concurrent pulls share no
            // state.
            PullNewConfigHandler handler = new PullNewConfigHandler();
            PullNewConfigRequest request = new PullNewConfigRequest(handler);
            PluginStatHelper.reportConfigRequestEvent();
            YSDKServer.getInstance().doRequest(request);
        }
    }

    public static class PullNewConfigHandler implements
            HttpResponseHandler<PullNewConfigResponse>
    {
        private PullNewConfigHandler()
        {
        }

        @Override
        public void onResponse(PullNewConfigResponse resp)
        {
            HashMap<String, String> responseMap = new HashMap<String, String>();
            // Reported before the ret check, so failed pulls are reported too; a missing body is
            // sent as an empty string.
            responseMap.put("response",
                    resp.getResponseJson() != null ? resp.getResponseJson().toString() : "");
            PluginStatHelper.reportConfigResponse(responseMap);
            // Only ret 0 goes on to config resolution.
            if (resp.ret != 0)
            {
                return;
            }
            JSONObject sdkConfJson = resp.getSdkConfJson();
            if (sdkConfJson == null)
            {
                return;
            }
            new ConfigSettingsResolver().resolveConfig(sdkConfJson);
        }
    }


}

/*
 * Lazily created singleton that passes a cloud-settings pull on to the two settings managers. On
 * creation it registers a login listener, so that each successful login triggers a pull.
 */
package com.tencent.ysdk.shell.module.cloud;

import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.shell.module.cloud.impl.CloudSettingsManager;
import com.tencent.ysdk.shell.module.cloud.newconfig.ConfigSettingsManager;
import com.tencent.ysdk.shell.module.user.UserApi;
import com.tencent.ysdk.shell.module.user.UserInnerLoginListener;

public class CloudSettingsWrapper {

    /**
     * volatile so the double-checked locking in getInstance does not hand out a reference before
     * construction completes.
     */
    private volatile static CloudSettingsWrapper instance = null;

    private CloudSettingsWrapper() {
        // Because registration happens here, login-triggered pulls start only after getInstance is
        // first called.
        UserApi.setUserInnerLoginListener(new UserInnerLoginListenerImp());
    }

    public static CloudSettingsWrapper getInstance() {
        if (instance == null) { // 第一次检测
            synchronized (CloudSettingsWrapper.class) {
                if (instance == null) { // 第二次检测
                    instance = new CloudSettingsWrapper();
                }
            }
        }

        return instance;
    }

    public void pullCloudSettings(int source) {
        CloudSettingsManager.getInstance().pullCloudSettings(source);
        ConfigSettingsManager.getInstance().pullCloudSettings(source);
    }

    public class UserInnerLoginListenerImp implements UserInnerLoginListener {
        private UserInnerLoginListenerImp() {
        }

        @Override
        public void OnLoginNotify(UserLoginRet userLoginRet) {
            // Pulls only when both flag and ret are 0; other login outcomes are ignored.
            if(userLoginRet.flag == 0 && userLoginRet.ret == 0) {
                pullCloudSettings(1);
            }
        }
    }
}

/*
 * Reports one login-request event through StatHelper, with the login type and the platform name as
 * params. The result goes into the flag and the platform's number into the platform field, and the
 * message and open id are empty. startTime is now but timing is off, so no cost is logged.
 */
package com.tencent.ysdk.shell.module.user;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.shell.module.stat.StatConstants;
import com.tencent.ysdk.shell.module.stat.StatHelper;

import java.util.HashMap;
import java.util.Map;

public class LoginReportHelper {

    /**
     * Reports that a login request went out (result 0) or could not (-1); loginType is the
     * report's login type ("1" user, "3" timer, "5" scan, "7"/"8" local).
     */
    public static void reportUserLoginRequest(int result, String loginType, ePlatform platform) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("loginType", loginType);
        params.put("loginPlatform", platform.platformStr());
        StatHelper.reportEventData("YSDK_User_Login_Request", result, "", platform.val(), "",
                params, System.currentTimeMillis(), false, StatConstants.EventType.Default, "");
    }
}

/*
 * Reads the sandbox setting from the SDK config and the game's package name from the application
 * context; a missing or blank host setting means the game is not sandboxed.
 */
package com.tencent.ysdk.shell.module.sandbox;

import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.framework.config.Config;
import com.tencent.ysdk.shell.libware.util.YSDKTextUtils;

/**
 * Whether the game runs inside a sandbox host: only when ysdkconf.ini names the host's package
 * (YSDK_SANDBOX_HOST).
 */
public class SandboxConfig {

    public static boolean isSandboxEnv() {
        // ckIsEmpty treats null and white-space-only values alike, so a host entry of spaces also
        // means no sandbox.
        return !YSDKTextUtils.ckIsEmpty(getHostPackageName());
    }

    public static String getHostPackageName() {
        return Config.getValue("YSDK_SANDBOX_HOST");
    }

    /**
     * The game's own package, which the sandbox host is told of.
     */
    public static String getPackageName() {
        return YSDKSystem.getInstance().getApplicationContext().getPackageName();
    }
}

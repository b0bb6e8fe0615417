/*
 * Broadcasts events to the sandbox host through one shared instance. Each intent is limited to the
 * host package from the config and sent from the application context. The data map travels as
 * plain string extras next to the event number.
 */
package com.tencent.ysdk.shell.module.sandbox.pipe;

import android.content.Intent;

import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.module.sandbox.SandboxConfig;

import java.util.Map;

/**
 * Sends events to the sandbox host as a broadcast to its package: the event number under
 * "event" and each data entry as a string extra.
 */
public class PipeSender {

    public static final String ACTION_IPC_EVENT = "com.tencent.ysdk.sandbox.IPC_EVENT";

    private static final PipeSender sInstance = new PipeSender();

    public static PipeSender getInstance() {
        return sInstance;
    }

    public void sendIPCEvent(int event, Map<String, String> data) {
        Intent intent = new Intent(ACTION_IPC_EVENT);
        intent.setPackage(SandboxConfig.getHostPackageName());
        // Data entries are added after the event number, so a data entry whose key is "event"
        // replaces that number with a string.
        intent.putExtra("event", event);
        // Null data sends the event number alone.
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        Logger.d("YSDK_SANDBOX", "send event " + event + " " + data);
        YSDKSystem.getInstance().getApplicationContext().sendBroadcast(intent);
    }
}

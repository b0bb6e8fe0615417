/*
 * Base for the SDK's modules: every hook is an empty default, so a subclass overrides only the
 * ones it needs, and name starts as an empty string.
 */
package com.tencent.ysdk.shell.module;

import android.app.Activity;

/**
 * A part of the SDK with a name, set up by init, told of the game activity's resume and pause,
 * and able to check its own configuration.
 */
public abstract class Module {

    protected String name = "";

    public void init() {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    /**
     * Logs what is wrong in the app's setup for this module; run in debug mode.
     */
    public void selfCheck() {
    }
}

/*
 * Keeps one Activity in a static field shared by the whole process.
 */
package zykj;

import android.app.Activity;

/**
 * Links the web pages to the app: it holds the most recently created WebActivity until that one
 * is destroyed.
 */
public class JSBridge {

    public static Activity mWebActivity;
}

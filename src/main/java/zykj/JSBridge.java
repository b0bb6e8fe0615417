package zykj;

import android.app.Activity;

/**
 * Links the web pages to the app: it holds the most recently created WebActivity.
 */
public class JSBridge {

    public static Activity mWebActivity;
}

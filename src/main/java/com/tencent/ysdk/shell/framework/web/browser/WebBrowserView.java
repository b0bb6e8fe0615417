/*
 * Shows a web page as a panel window over the current activity: the layout is inflated from plugin
 * resources, sized from screen percentages, then added to or updated in the WindowManager. setSize
 * computes the pixel size and margins that buildWindow later applies to both the window params and
 * the inner container, so setSize has to run before buildWindow. The presenter drives loading and
 * is told when the browser closes. Page start, finish and close are reported for statistics, and
 * the finish time is kept so the viewing duration can be reported on close. The back key, the
 * close button and taps outside the container all lead to closeH5, which tears the browser down on
 * the WebView's message queue.
 */
package com.tencent.ysdk.shell.framework.web.browser;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.tencent.smtt.sdk.WebView;
import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.framework.web.WebViewStatHelper;
import com.tencent.ysdk.shell.framework.web.browser.YSDKWebBrowser.BrowserScene;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.libware.ui.ViewUtils;
import com.tencent.ysdk.shell.libware.ui.res.Res;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

/***
 * 浏览器视图：由容器、WebView、错误页和关闭按钮组成，以窗口形式添加到 WindowManager 上显示
 */
public class WebBrowserView extends RelativeLayout implements WebBrowserContract.View, View.OnClickListener {
    private static final String TAG = "Browser";
    private static final String UI_LAYOUT_SAMPLE = "com_tencent_ysdk_icon_sample";
    private static final String UI_ID_H5_CONTAINER = "com_tencent_ysdk_icon_h5_container";
    private static final String UI_ID_ERROR_PAGE = "com_tencent_ysdk_icon_errorpage";
    private static final String UI_ID_H5_CLOSE = "com_tencent_ysdk_icon_h5_xx";
    private static final String UI_ID_WEBVIEW = "com_tencent_ysdk_icon_webView";
    /**
     * Passing this value as either percentage to setSize selects full screen: the size becomes the
     * whole screen and both margins become zero.
     */
    public static final int FULL_SCREEN_WEBVIEW_SIZE = -1;
    private WindowManager mWindowManager;
    public WebBrowserContract.Presenter mPresenter;
    private Context mContext;
    private ErrorPageView mErrorPageView;
    private RelativeLayout mContainer;
    /**
     * Pixel size of the content container, computed in setSize and applied in buildWindow; in the
     * float-menu scene, width is also the window width.
     */
    private int width;
    private int height;
    private int mStatusBarHeight;
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Window x and y offsets; each is half of the space the container leaves free, so a sized
     * container sits centered.
     */
    private int mMarginLeft;
    private int mMarginTop;
    public WebView mWebView;
    public Button mCloseBtn;
    /**
     * Uptime in ms at which the page finished loading, or -1 when no load has finished since the
     * last close; onWebViewClose uses it to report how long the page was shown.
     */
    private long webviewLoadFinishTime = -1;
    private boolean mIsWebviewLoadFinished = false;
    /**
     * Keys read here: pushId and businessId, which are appended to reported URLs, and
     * webview_outer_close, which decides whether a tap outside the container closes the browser.
     */
    private HashMap<String, String> mExtraData;
    private BrowserScene mScene;
    private boolean isFullScreen = false;
    /**
     * The percentages go to setSize after the layout is inflated; zero for either one selects the
     * orientation-dependent default size.
     */
    public WebBrowserView(Context context, float width, float height) {
        super(context);
        mContext = context;
        initView();
        setSize(width, height);
    }
    /**
     * The width and height fields are still zero here, so setSize falls back to the default
     * percentages.
     */
    public WebBrowserView(Context context) {
        super(context);
        mContext = context;
        initView();
        setSize(width, height);
    }
    public WebBrowserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
        setSize(width, height);
    }
    public WebBrowserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
        setSize(width, height);
    }
    /**
     * Returns the platform status bar dimension, or 0 if the host activity window has the
     * fullscreen flag; any exception is logged and the value computed so far is returned.
     */
    private int getStatusBarHeight() {
        int result = 0;
        try {
            Resources resources = this.getContext().getResources();
            int resourceID = resources.getIdentifier("status_bar_height", "dimen", "android");
            result = resources.getDimensionPixelSize(resourceID);
            Activity tempContext = (Activity) mContext;
            boolean isFullScreen = (tempContext.getWindow()
                    .getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
            // 全屏时没有状态栏
            if (isFullScreen) {
                result = 0;
            }
            Logger.w(TAG, "status_bar_height:" + result);
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
        return result;
    }
    /**
     * Takes the platform config flag for a navigation bar, lets the qemu.hw.mainkeys property
     * override it ("1" clears it, "0" sets it), and returns the bar height only when the result
     * says a bar exists; failures give 0.
     */
    private int getNavigationBarHeight() {
        int result = 0;
        try {
            Resources resources = this.getContext().getResources();
            int resourceID = resources.getIdentifier("config_showNavigationBar", "bool", "android");
            boolean hasNavigationBar = false;
            if (resourceID > 0) {
                hasNavigationBar = resources.getBoolean(resourceID);
            }
            try {
                // SystemProperties is reached by reflection; if that fails, the config flag
                // stands.
                Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
                Method m = systemPropertiesClass.getMethod("get", String.class);
                String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
                if ("1".equals(navBarOverride)) {
                    hasNavigationBar = false;
                } else if ("0".equals(navBarOverride)) {
                    hasNavigationBar = true;
                }
            } catch (Exception e) {
                Logger.w(TAG, e.toString());
            }
            if (hasNavigationBar) {
                int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                result = resources.getDimensionPixelSize(id);
                Logger.w(TAG, "navigation_bar_height:" + result);
            } else {
                Logger.w(TAG, "No Navigation Bar");
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
        return result;
    }
    private int getScreenWidth() {
        // Uses the activity window width when the context is an Activity, otherwise the screen
        // width.
        if (this.mContext instanceof Activity) {
            return ViewUtils.getScreenWindowWidth((Activity) this.mContext);
        } else {
            return ViewUtils.getScreenWidth(this.mContext);
        }
    }
    private int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }
    @Override
    public View getView() {
        return this;
    }
    /**
     * Returns the WebView's original URL with push and business IDs appended when extra data
     * exists, or an empty string once the WebView has been destroyed.
     */
    private String getUrl() {
        if (mWebView == null) {
            return "";
        }
        String url = mWebView.getOriginalUrl();
        if (mExtraData != null) {
            url = WebViewStatHelper.appendPushID(url, mExtraData.get("pushId"), mExtraData.get("businessId"));
        }
        return url;
    }
    public void hideCloseButton() {
        // Posted to the button's queue so the visibility change runs on the UI thread.
        mCloseBtn.post(new Runnable() {
            @Override
            public void run() {
                mCloseBtn.setVisibility(GONE);
            }
        });
    }
    @Override
    public void initView() {
        // The layout is inflated with the plugin context, so ids resolve through Res. The root and
        // the container both get this as their click listener, so onClick can tell a tap on the
        // container from a tap outside it.
        LayoutInflater mInflater = LayoutInflater.from(YSDKSystem.getInstance().getPluginContext());
        mInflater.inflate(Res.layout(UI_LAYOUT_SAMPLE), this);
        mContainer = findViewById(Res.id(UI_ID_H5_CONTAINER));
        mErrorPageView = findViewById(Res.id(UI_ID_ERROR_PAGE));
        mCloseBtn = findViewById(Res.id(UI_ID_H5_CLOSE));
        mCloseBtn.setOnClickListener(this);
        setOnClickListener(this);
        mContainer.setOnClickListener(this);
        mWebView = findViewById(Res.id(UI_ID_WEBVIEW));
    }
    private WindowManager getWindowManager() {
        if (mWindowManager == null) {
            // Fetched lazily from the activity held by YSDKSystem, not from this view's context.
            mWindowManager = (WindowManager) YSDKSystem.getInstance().getActivity().getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }
    /**
     * Adds this view as an application panel window, or updates its params if it already has a
     * parent, then sizes the container. The float-menu scene gets a full-height window only as
     * wide as the container, and touches outside it pass to the window behind; other scenes fill
     * the screen and show the close button. The preloading type is never added. On failure, an
     * attached view is removed again.
     */
    public void buildWindow() {
        try {
            mWindowManager = getWindowManager();
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
            if (BrowserScene.FLOAT_MENU == mScene) {
                layoutParams.width = width;
                layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            } else {
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                mCloseBtn.setVisibility(VISIBLE);
            }
            layoutParams.format = PixelFormat.TRANSLUCENT;
            layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            // mMarginLeft centers a sized container horizontally; both margins are 0 in full
            // screen.
            layoutParams.x = mMarginLeft;
            layoutParams.y = mMarginTop;
            if (getParent() == null) {
                if (mPresenter.getWebViewType() != YSDKWebBrowserManager.PUSH_PRE_WEBVIEW_TYPE) {
                    mWindowManager.addView(this, layoutParams);
                }
            } else {
                mWindowManager.updateViewLayout(this, layoutParams);
            }
            RelativeLayout.LayoutParams UILayoutParams = (LayoutParams) mContainer.getLayoutParams();
            UILayoutParams.width = this.width;
            UILayoutParams.height = this.height;
            // A container as tall as the screen is pinned to the top; otherwise it is centered
            // vertically in the window.
            if (mScreenHeight == height) {
                UILayoutParams.topMargin = 0;
            } else {
                UILayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            }
            UILayoutParams.addRule(RelativeLayout.ALIGN_LEFT);
            mContainer.setLayoutParams(UILayoutParams);
            this.setVisibility(VISIBLE);
            // Focus is requested so this view receives key events, which the back handling in
            // dispatchKeyEvent relies on.
            this.setFocusable(true);
            this.setFocusableInTouchMode(true);
            this.requestFocus();
        } catch (Throwable e) {
            if (mWindowManager != null && getParent() != null)
                mWindowManager.removeView(this);
        }
    }
    /**
     * Computes pixel size and centering margins from screen percentages without applying them. For
     * a 1080x1920 portrait screen with 0 passed, the defaults 90 and 70 give width 972, height
     * 1344, left margin 54 and top margin 288.
     */
    public void setSize(float widthPercent, float heightPercent) {
        mScreenWidth = getScreenWidth();
        mStatusBarHeight = getStatusBarHeight();
        mScreenHeight = ViewUtils.getScreenWindowHeightByActivity(YSDKSystem.getInstance().getActivity());
        if (widthPercent == 0 || heightPercent == 0) {
            // The default size depends on orientation: 90 by 70 percent in portrait, 70 by 85
            // otherwise.
            int orientation = mContext.getResources().getConfiguration().orientation;//横屏(landscape) or 竖屏(portrait)
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                widthPercent = 90;
                heightPercent = 70;
            } else {
                widthPercent = 70;
                heightPercent = 85;
            }
        }
        // -1 in either value means full screen, even if the other value is a normal percentage.
        if (widthPercent != FULL_SCREEN_WEBVIEW_SIZE && heightPercent != FULL_SCREEN_WEBVIEW_SIZE) {
            width = (int) (mScreenWidth * widthPercent / 100f);
            height = (int) (mScreenHeight * heightPercent / 100f);
            isFullScreen = false;
            mMarginLeft = (int) (mScreenWidth * (100 - widthPercent) / 200f);
            mMarginTop = (int) (mScreenHeight * (100 - heightPercent) / 200f);
        } else {
            width = mScreenWidth;
            height = mScreenHeight;
            isFullScreen = true;
            mMarginLeft = 0;
            mMarginTop = 0;
        }
    }
    public void setFailingUrl(WebView view, String url) {
        mErrorPageView.setFailingUrl(view, url);
    }
    @Override
    public void setExtraData(HashMap<String, String> extradata) {
        mExtraData = extradata;
    }
    /*
     * 出错时隐藏 webView 并显示错误页面，否则显示 webView 并隐藏错误页面
     * */
    @Override
    public void showErrorPage(boolean isError) {
        if (mWebView != null) {
            // The WebView is made invisible rather than gone, so it keeps its place in the layout
            // while the error page shows.
            mWebView.setVisibility(isError ? INVISIBLE : VISIBLE);
        }
        if (mErrorPageView != null) {
            mErrorPageView.setVisibility(isError ? VISIBLE : GONE);
        }
    }
    @Override
    public void closeH5(final int type) {
        if (mWebView == null) {
            return;
        }
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    WebViewStatHelper.reportWebViewClose(getUrl(), BrowserScene.FLOAT_MENU == mScene, type, mIsWebviewLoadFinished);
                    // This runs before destroy because getUrl still reads the WebView's URL.
                    onWebViewClose();
                    mWebView.stopLoading();
                    mWebView.clearHistory();
                    // 清除系统 BrowserFrame 持有的静态回调
                    if (Build.VERSION.SDK_INT < 16) {
                        try {
                            // On older releases the field is reached through the WebViewCore and
                            // BrowserFrame field types; missing fields are ignored.
                            Field sConfigCallback = android.webkit.WebView.class.getDeclaredField("mWebViewCore").getType()
                                    .getDeclaredField("mBrowserFrame").getType()
                                    .getDeclaredField("sConfigCallback");
                            sConfigCallback.setAccessible(true);
                            sConfigCallback.set(null, null);
                        } catch (NoSuchFieldException e) {
                        } catch (IllegalAccessException e) {
                        }
                    } else {
                        try {
                            Class<?> sysClass = Class.forName("android.webkit.BrowserFrame");
                            Field sConfigCallback = sysClass.getDeclaredField("sConfigCallback");
                            if (null != sConfigCallback) {
                                sConfigCallback.setAccessible(true);
                                sConfigCallback.set(null, null);
                            }
                        } catch (NoSuchFieldException e) {
                        } catch (ClassNotFoundException e) {
                        } catch (IllegalAccessException e) {
                        }
                    }
                    // The presenter is told before the window is removed and the WebView
                    // destroyed.
                    mPresenter.onBrowserClose(type);
                    mWindowManager.removeView(WebBrowserView.this);
                    mWebView.destroy();
                    // Cleared so that getUrl, dispatchKeyEvent and later closeH5 calls see the
                    // browser is gone.
                    mWebView = null;
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    public void onWebViewClose() {
        // A duration is reported only when a load finished, and only then are the finish state and
        // extra data reset; a close without a finished load reports nothing here.
        if (webviewLoadFinishTime == -1) {
            return;
        }
        WebViewStatHelper.reportWebViewDurationTime(SystemClock.elapsedRealtime() - webviewLoadFinishTime, getUrl(), BrowserScene.FLOAT_MENU == mScene);
        webviewLoadFinishTime = -1;
        mIsWebviewLoadFinished = false;
        mExtraData = null;
    }
    @Override
    public void pageLoadStart(String url) {
        // Reports the URL passed in rather than getUrl, with push and business IDs appended when
        // extra data exists.
        WebViewStatHelper.reportWebviewLoadStart(mExtraData != null ? WebViewStatHelper.appendPushID(url, mExtraData.get("pushId"), mExtraData.get("businessId")) : url, BrowserScene.FLOAT_MENU == mScene, "3");
    }
    @Override
    public void pageLoadFinish(long loadTime) {
        // Records the finish time that onWebViewClose later subtracts from.
        webviewLoadFinishTime = SystemClock.elapsedRealtime();
        mIsWebviewLoadFinished = true;
        WebViewStatHelper.reportWebViewLoadTime(loadTime, getUrl(), BrowserScene.FLOAT_MENU == mScene);
    }
    @Override
    public void setPresenter(WebBrowserContract.Presenter presenter) {
        mPresenter = presenter;
        // The presenter is started as soon as it is attached.
        presenter.start();
    }
    // 处理返回键：webview 可后退则后退，否则关闭
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down half of back is handled, so one press acts once. History moves back
        // one page; with no history, the browser closes with type 3.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            try {
                if (mWebView != null) {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else {
                        closeH5(3);
                    }
                } else {
                    return super.dispatchKeyEvent(event);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.dispatchKeyEvent(event);
    }
    public void setScene(BrowserScene scene) {
        mScene = scene;
    }
    @Override
    public void onClick(View v) {
        if (v == mCloseBtn) {
            // The close button fades and closes with type 1 only above API level 10, where
            // setAlpha exists.
            if (Build.VERSION.SDK_INT > 10) {
                mCloseBtn.setAlpha(0.6f);
                closeH5(1);
            }
        } else if (v == mContainer) {
            // Taps on the container itself are ignored, so only the surrounding area counts as
            // outside.
            return;
        } else {
            // Outside taps close with type 2 unless extra data sets webview_outer_close to
            // anything other than "true" in any letter case.
            boolean canClose = true;
            if (mExtraData != null && mExtraData.containsKey("webview_outer_close")) {
                canClose = Boolean.valueOf(mExtraData.get("webview_outer_close"));
            }
            if (canClose) {
                closeH5(2);
            }
        }
    }
    @Override
    public WebView getWebView() {
        return mWebView;
    }
}

/*
 * Pairs one WebBrowserView with the WebBrowserPresenter built for it and exposes a small facade:
 * loads go to the presenter, while size, scene, visibility, error page and close go to the view.
 * The webViewType given to the constructors is handed to the presenter, and the view reads it back
 * through the presenter when it decides whether to add its window. The nested BrowserScene and
 * OnBrowserStateChangeListener types are shared with the view and the presenter.
 */
package com.tencent.ysdk.shell.framework.web.browser;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.tencent.ysdk.shell.module.share.impl.ShareManagerBBS;

import java.util.HashMap;

public class YSDKWebBrowser {
    public static String TAG = "YSDK_Browser";
    private WebBrowserPresenter mPresenter;
    private WebBrowserView mView;

    // presenter 与 view 一起视为一个对象，交由 manager 进行管理
    public YSDKWebBrowser(Context context, float width, float height,int webViewType) {
        mView = new WebBrowserView(context, width, height);
        mPresenter = new WebBrowserPresenter(mView,webViewType);
    }

    /**
     * Wraps an existing view instead of building one, so the size is whatever that view was
     * constructed with.
     */
    public YSDKWebBrowser(WebBrowserView view,int webViewType) {
        mView = view;
        mPresenter = new WebBrowserPresenter(mView,webViewType);
    }

    //loadURL 由外部调用的接口
    public void loadURL(String url) {
        loadURL(url, null);
    }

    public void loadURL(String url, HashMap<String, String> extraData) {
        loadURL(url, extraData, null);
    }

    /**
     * extraHeaders 加载的URL请求头
     */
    public void loadURL(String url, HashMap<String, String> extraData, HashMap<String, String> extraHeaders) {
        // Both shorter overloads end here with null for the maps they omit.
        mPresenter.loadURL(url, extraData, extraHeaders);
    }


    public View getView() {
        return mView;
    }

    public void setScene(BrowserScene scene) {
        if (mView != null) {
            mView.setScene(scene);
        }
    }

    public void hideCloseButton() {
        mView.hideCloseButton();
    }

    public void regOnBrowserStateChangeListener(OnBrowserStateChangeListener listener) {
        mPresenter.regOnBrowserStateChangeListener(listener);
    }

    public void regOnShareSceneManager(ShareManagerBBS bbsShare) {
        mPresenter.getJsBridge().regShareManagerBBS(bbsShare);
    }

    public void setSize(float width, float height) {
        if (mView != null) {
            mView.setSize(width, height);
        }
    }

    public void closeFromOuter() {
        if (mView != null) {
            // Closes with type 4, the value the view reports for closes started outside the
            // browser.
            mView.closeH5(4);
        }
    }

    public void setVisibility(int visible) {
        mView.setVisibility(visible);
    }

    public void onResume() {
        mPresenter.onResume();
    }

    public void onPause() {
        mPresenter.onPause();
    }
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mPresenter.onActivityResult(requestCode, resultCode, data);
    }

    public void showErrorPage(boolean show) {
        mView.showErrorPage(show);
    }

    /**
     * FLOAT_MENU changes the window shape in buildWindow and is sent as a flag in the statistics
     * reports; any other scene fills the screen.
     */
    public enum BrowserScene {
        NORMAL, FLOAT_MENU
    }

    public interface OnBrowserStateChangeListener {
        void onClose(int type);
        void onPageStart();
        void onPageFinish();
    }
}

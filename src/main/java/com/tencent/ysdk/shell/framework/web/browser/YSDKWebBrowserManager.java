/*
 * Keeps at most one YSDKWebBrowser per web-view type in a static concurrent map. A browser is
 * created on first request and reused afterwards, and activity pause and resume are forwarded to
 * every browser in the map. The type constants are distinct powers of two. initPreLoadSW creates
 * the preloading-type browser once, when the calling thread's queue is idle, and loads a fixed
 * page in it; the view skips adding a window for that type. closeForOut removes and closes a
 * browser, while destroyByType only drops it from the map.
 */
package com.tencent.ysdk.shell.framework.web.browser;

import android.content.Context;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.ysdk.shell.framework.YSDKSystem;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class YSDKWebBrowserManager {
    // 进入web页的途径类型
    public static final String TAG = "YSDKWebBrowserManager";
    public static final int FLOAT_MENU_WEBVIEW_TYPE = 1;
    public static final int LOAD_URL_WEBVIEW_TYPE = 2;
    public static final int POP_WINDOW_WEBVIEW_TYPE = 4;
    public static final int PUSH_MSG_WEBVIEW_TYPE = 8;
    public static final int PUSH_PRE_WEBVIEW_TYPE = 16;
    public static final int IMMERSIVE_WEBVIEW_TYPE = 32;
    private static final String SW_URL = "https://qzs.qq.com/open/yyb/halo-sw-page/preload.html";
    /**
     * Keyed by type constant. An entry stays until closeForOut or destroyByType removes it, after
     * which getInstance for that type builds a fresh browser.
     */
    private static ConcurrentHashMap<Integer, YSDKWebBrowser> sInstanceMap = new ConcurrentHashMap<>();
    private static volatile boolean isPreloaded = false;//避免重复初始化预加载webview

    public static synchronized void initPreLoadSW(){
        // The flag is set before the idle work runs, so a failed preload is not retried.
        if (isPreloaded) return;
        Log.d(TAG, "initPreLoadSW start");
        isPreloaded = true;
        // 主线程空闲时再创建预加载 webview
        MessageQueue.IdleHandler idleHandler = new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                try {
                    swWebview = YSDKWebBrowserManager.getInstance(YSDKWebBrowserManager.PUSH_PRE_WEBVIEW_TYPE,
                            YSDKSystem.getInstance().getPluginContext(),(float)1,(float)1);
                    swWebview.loadURL(SW_URL);
                    Log.d(TAG, "initPreLoadSW executed");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning false removes the idle handler after its first run.
                return false;
            }
        };
        // Looper.myQueue is the calling thread's queue, so the caller's thread needs a Looper.
        Looper.myQueue().addIdleHandler(idleHandler);
        Log.d(TAG, "initPreLoadSW end");
    }

    public @interface WebViewType {

    }
    private static YSDKWebBrowser swWebview;

    /**
     * 按类型获取实例，不存在则创建，已存在则更新尺寸
     *
     * @return the instance
     */
    @NonNull
    public static synchronized YSDKWebBrowser getInstance(@WebViewType int WebViewType, Context context, float width, float height) {
        YSDKWebBrowser w = sInstanceMap.get(WebViewType);
        if (w == null) {
            w = new YSDKWebBrowser(context, width, height,WebViewType);
            sInstanceMap.put(WebViewType, w);
        } else {
            w.setSize(width, height);
        }
        return w;
    }

    public static boolean isHasWebView() {
        return sInstanceMap.size() > 0;
    }

    /**
     * 按类型获取实例，不存在则用传入的 view 创建
     */
    @NonNull
    public static synchronized YSDKWebBrowser getInstance(@WebViewType int WebViewType, WebBrowserView webBrowserView) {
        YSDKWebBrowser w = sInstanceMap.get(WebViewType);
        // An existing entry wins, and the passed view is not used.
        if (w == null) {
            w = new YSDKWebBrowser(webBrowserView,WebViewType);
            sInstanceMap.put(WebViewType, w);
        }
        return w;
    }

    @Nullable
    public static YSDKWebBrowser getInstance(@WebViewType int WebViewType) {
        return sInstanceMap.get(WebViewType);
    }

    public static boolean closeForOut(@WebViewType int WebViewType) {
        // Removing before closing means a repeated call for the same type returns false and closes
        // nothing.
        YSDKWebBrowser w = sInstanceMap.remove(WebViewType);
        if (w != null) {
            w.closeFromOuter();
            return true;
        }
        return false;
    }


    public static void onPause() {
        Integer key;
        YSDKWebBrowser w;
        // The concurrent map's key set tolerates entries added or removed during the loop, and the
        // null check covers a key removed between next and get.
        for (Iterator<Integer> it = sInstanceMap.keySet().iterator(); it.hasNext(); ) {
            key = it.next();
            w = sInstanceMap.get(key);
            if (w != null) {
                w.onPause();
            }
        }
    }

    public static void onResume() {
        Integer key;
        YSDKWebBrowser w;
        for (Iterator<Integer> it = sInstanceMap.keySet().iterator(); it.hasNext(); ) {
            key = it.next();
            w = sInstanceMap.get(key);
            if (w != null) {
                w.onResume();
            }
        }
    }

    public static void destroyByType(@WebViewType int WebViewType) {
        // This only forgets the browser; its window and WebView are not closed here.
        sInstanceMap.remove(WebViewType);
    }
}

package zykj.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.tmgp.wujin.R;

import java.util.HashMap;
import java.util.Map;

import zykj.JSBridge;
import zykj.utils.ToastUtils;

/**
 * Loads the page named by the "url" extra. It registers itself in JSBridge.mWebActivity, which
 * holds the most recently created instance until that one is destroyed.
 */
public class WebActivity extends Activity {

    /**
     * Set in onCreate and cleared at the end of onDestroy, which is why the lifecycle methods
     * check it for null.
     */
    private WebView mWebView;

    private String mTitle;
    private String mUrl;

    private void onBackClicked(View v) {
        finish();
    }

    private void initWebView() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        mWebView.setFocusable(true);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                System.out.println("onProgressChanged:"+newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书有误时不继续加载
                handler.cancel();
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A page can close this screen by navigating to this link; returning true keeps
                // the WebView from loading it.
                if (url.startsWith("zykj://closeWebView")) {
                    finish();
                    return true;
                }
                // Tenpay links are loaded again with the fixed Referer header; returning true
                // cancels the WebView's own navigation so only this load happens.
                if (url.contains("wx.tenpay")) {
                    Map<String, String> extraHeaders = new HashMap<>();
                    extraHeaders.put("Referer","https://game.example/");
                    view.loadUrl(url, extraHeaders);
                    return true;
                }
                // WeChat pay links go to whichever app handles them; with none installed, a toast
                // is shown instead.
                if (url.startsWith("weixin://wap/pay?")) {
                    final Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        ToastUtils.showLong(WebActivity.this, "未检测到微信客户端，请安装后重试。");
                    }
                    return true;
                } else if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        new AlertDialog.Builder(WebActivity.this).setMessage("未检测到支付宝客户端，请安装后重试。")
                                .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Uri alipayUrl = Uri.parse("https://d.alipay.com");
                                        startActivity(new Intent("android.intent.action.VIEW", alipayUrl));
                                    }
                                }).setNegativeButton("取消", null).show();
                    }
                    return true;
                }
                else if (url.startsWith("http") || url.startsWith("https")) {
                    // http and https links load in this same view, without the Referer header.
                    view.loadUrl(url);
                    return true;
                } else {
                    // Every other scheme is dropped: true tells the WebView not to load it, and
                    // nothing else is done.
                    return true;
                }
            }
        });
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("Referer","https://game.example/");
        mWebView.loadUrl(this.mUrl, extraHeaders);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        this.mUrl = getIntent().getStringExtra("url");
        JSBridge.mWebActivity = this;

        mWebView = findViewById(com.tds.tapdb.R.id.webview);
        initWebView();

        // 返回按钮
        if(findViewById(R.id.iv_back) != null)
            findViewById(R.id.iv_back).setOnClickListener(view -> onBackClicked(view));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points here, so a newer WebActivity that registered later keeps
        // its slot.
        if (JSBridge.mWebActivity == this) {
            JSBridge.mWebActivity = null;
        }
        if (mWebView != null) {
            // pauseTimers in onPause acts on all WebViews in the process, so timers are resumed
            // before this one goes away to keep other WebViews running.
            mWebView.resumeTimers();
        }
        if (mWebView == null) {
            return;
        }
        // The teardown below runs only on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }
        // Loading a blank page and stopping first leaves nothing running before the view is
        // detached from its parent and destroyed.
        mWebView.loadUrl("about:blank");
        mWebView.stopLoading();
        if (mWebView.getHandler() != null) {
            mWebView.getHandler().removeCallbacksAndMessages(null);
        }
        mWebView.removeAllViews();
        ViewGroup viewGroup = (ViewGroup) mWebView.getParent();
        if (viewGroup != null) {
            viewGroup.removeView(mWebView);
        }
        // The clients are dropped so no callback reaches this finished activity after destroy.
        mWebView.setWebChromeClient(null);
        mWebView.setWebViewClient(null);
        mWebView.setTag(null);
        mWebView.clearHistory();
        mWebView.destroy();
        mWebView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWebView != null) {
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                mWebView.onPause();
            }
            // Paired with resumeTimers in onResume and onDestroy.
            mWebView.pauseTimers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                mWebView.onResume();
            }
            mWebView.resumeTimers();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}

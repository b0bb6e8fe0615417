/*
 * Shows a message-box item in one of four forms chosen by its message type: a top tip bar, a
 * pop-up window, a toast or an H5 page. showMsg waits the item's show delay on a framework looper
 * and stores the item in the shared mMsgItem field. It then either shows a toast at once or queues
 * a FloatingWindowManager command that calls showTips, showWindow or showWebView. Those methods
 * read mMsgItem, report a load-time stat through reportRequestTime, clone the item, and attach a
 * BubbleCommandImpl to the clone before handing it to the view.
 */
package com.tencent.ysdk.shell.module.msgbox.impl;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import com.tencent.ysdk.module.msgbox.MsgItem;
import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.framework.floatingwindow.AbstractFloatingWindowCommand;
import com.tencent.ysdk.shell.framework.floatingwindow.FloatingWindowManager;
import com.tencent.ysdk.shell.framework.web.WebViewStatHelper;
import com.tencent.ysdk.shell.framework.web.browser.YSDKWebBrowser;
import com.tencent.ysdk.shell.framework.web.router.IntentRouter;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.libware.ui.ViewUtils;
import com.tencent.ysdk.shell.module.icon.impl.bubble.BubbleCommandImpl;

import java.util.HashMap;

public class MsgBoxView implements MsgBoxContract.View {

    /**
     * Written by getWindowManager, which addFloatWindow and addWindow call on every use, so the
     * manager is always fetched again from the current activity.
     */
    private WindowManager mWindowManager;

    private MsgBoxContract.Presenter mPresenter;

    /**
     * Item being shown. It is set in showMsg's runnable and again in each queued command just
     * before its show method reads it, because a later showMsg can overwrite it while a command
     * waits in the queue.
     */
    private MsgItem mMsgItem;

    @Override
    public void setPresenter(MsgBoxContract.Presenter presenter) {
        this.mPresenter = presenter;

        // The presenter is started as soon as it is set, so it may call back into this view before
        // setPresenter returns.
        presenter.start();
    }

    private WindowManager getWindowManager() {
        mWindowManager = (WindowManager) (YSDKSystem.getInstance().getActivity().getSystemService(Context.WINDOW_SERVICE));
        return mWindowManager;
    }

    public void addFloatWindow(View v) {
        addFloatWindow(v, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Adds v as a window pinned to the top and centred horizontally. The argument order is height,
     * then width, so showTips passes WRAP_CONTENT as the height and the screen width as the width.
     * Nothing happens if v already has a parent, so adding the same view twice never reaches
     * WindowManager.addView.
     */
    public void addFloatWindow(View v, int height, int width) {
        mWindowManager = getWindowManager();
        if (v.getParent() == null) {

            // The constructor argument is the window type.
            WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(1000);
            wmParams.height = height;
            wmParams.width = width;
            wmParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // Touches outside the view pass to the windows behind it, and the window does not take
            // input focus.
            wmParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE;
            wmParams.format = PixelFormat.TRANSLUCENT;
            mWindowManager.addView(v, wmParams);
        }
    }

    /**
     * Same as addFloatWindow but with no gravity and no flags, so this window can take focus; that
     * lets PopWindowView receive the back key.
     */
    public void addWindow(View v) {
        mWindowManager = getWindowManager();
        if (v.getParent() == null) {

            LayoutParams wmParams = new LayoutParams(1000);
            wmParams.height = LayoutParams.WRAP_CONTENT;
            wmParams.width = LayoutParams.WRAP_CONTENT;
            wmParams.format = PixelFormat.TRANSLUCENT;

            mWindowManager.addView(v, wmParams);
        }
    }

    /**
     * Tags urlStr with the current item's message and business ids and reports the item's duration
     * as the preload time. mMsgItem must be set first.
     */
    private void reportRequestTime(String urlStr, String conType) {
        urlStr = WebViewStatHelper.appendPushID(
                urlStr, mMsgItem.getMessageId(), mMsgItem.getBussinessId());
        long millis = mMsgItem.getDuration();
        WebViewStatHelper.reportWebViewPreLoadTime(millis, urlStr, conType, false);
    }

    /**
     * 顶部气泡
     */
    private void showTips() {
        try {
            // Reports the background picture URL; the quoted string is a content-type tag, and
            // each show method passes its own value.
            reportRequestTime(mMsgItem.getBgPicUrl(), "4");
            TipView tipView = new TipView(YSDKSystem.getInstance()
                    .getPluginContext());
            MsgItem pushInfo = mMsgItem.cloneSelf();
            // The bubble command is built for the clone and attached to it, and the tip view is
            // filled from that clone.
            pushInfo.setBubbleCommand(new BubbleCommandImpl(pushInfo));

            // The window is added before its content is set; any exception in this method is
            // swallowed with no log.
            addFloatWindow(tipView, LayoutParams.WRAP_CONTENT, ViewUtils.getScreenWidth(tipView.getContext()));
            tipView.updateViewContent(pushInfo);

        } catch (Exception e) {

        }
    }

    /**
     * 选择弹框
     */
    private void showWindow() {
        final MsgItem msgItem = mMsgItem;
        try {
            reportRequestTime(msgItem.getBgPicUrl(), "2");
            MsgItem pushInfo = msgItem.cloneSelf();
            pushInfo.setBubbleCommand(new BubbleCommandImpl(pushInfo));

            PopWindowView windowView = new PopWindowView(YSDKSystem.getInstance().getPluginContext());
            // Uses addWindow rather than addFloatWindow, which leaves the pop-up focusable so it
            // can handle the back key.
            addWindow(windowView);

            windowView.updateViewContent(pushInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * toast显示
     */
    private void showToast() {
        try {
            // Uses the application context and the item's text; this is the only form shown at
            // once rather than through the floating-window queue.
            Toast.makeText(YSDKSystem.getInstance().getApplicationContext(), mMsgItem.getText(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {

        }
    }

    /**
     * 显示h5界面
     */
    private void showWebView() {

        // The push and business ids go to the browser as extra data, alongside the URL tagged with
        // the same ids.
        HashMap<String, String> extraData = new HashMap<String, String>();

        extraData.put("pushId", mMsgItem.getMessageId());

        extraData.put("businessId", mMsgItem.getBussinessId());

        reportRequestTime(mMsgItem.getH5Url(), "3");

        MsgItem pushInfo = mMsgItem.cloneSelf();
        // Final so the browser listener can run it when the page closes.
        final BubbleCommandImpl command = new BubbleCommandImpl(pushInfo);

        pushInfo.setBubbleCommand(command);

        IntentRouter.commonJump(YSDKSystem.getInstance().getPluginContext(),
                WebViewStatHelper.appendPushID(pushInfo.getH5Url(), pushInfo.getMessageId(), pushInfo.getBussinessId()),
                null, 8, extraData, new YSDKWebBrowser.OnBrowserStateChangeListener() {
                    @Override
                    public void onPageStart() {

                    }

                    @Override
                    public void onPageFinish() {

                    }

                    @Override
                    public void onClose(int closeType) {
                        // The bubble command runs on every close, whatever closeType is.
                        command.execute();
                    }
                });
    }

    @Override
    public void showMsg(final MsgItem msgItem) {

        // A null item is only logged, and nothing is scheduled.
        if (msgItem == null) {
            Logger.w("YSDK MSGBOX", "Msg is null please check it");
            return;
        }

        // The handler is bound to the looper YSDKSystem returns for 0, so the display runs on that
        // looper's thread, not the caller's.
        Looper looper = YSDKSystem.getInstance().getLooper(0);
        Handler handler = new Handler(looper);

        // Converts seconds to milliseconds using long arithmetic and clamps negative values to
        // zero: 3 gives 3000 ms, and -5 gives -5000, which becomes 0.
        long delayTime = msgItem.getShowAfterSec() * 1000L;
        if (delayTime < 0) {
            delayTime = 0;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    mMsgItem = msgItem;
                    // Types 1, 2 and 4 are queued through FloatingWindowManager, all with
                    // constructor argument 2, and their show event is reported when queued rather
                    // than when displayed. Type 3 shows at once. Any other type shows nothing and
                    // reports nothing.
                    switch (msgItem.getMessageType()) {

                        case 2: {
                            FloatingWindowManager commandPool = FloatingWindowManager
                                    .getInstance();
                            AbstractFloatingWindowCommand command = new AbstractFloatingWindowCommand(2) {
                                @Override
                                public void executeWithTryCatch() {
                                    // Reassigned because mMsgItem may hold a later message by the
                                    // time this queued command runs.
                                    mMsgItem = msgItem;
                                    showTips();
                                }
                            };
                            commandPool.addCommand(command);
                            MsgBoxModuleStat.reportMsgBoxShowEvent("YSDK_MsgBox_SHOW_TIPS", 0,
                                    "showTipsView", msgItem.getMessageId(), msgItem.getH5Url());
                        }
                        break;
                        case 3: {
                            showToast();
                            MsgBoxModuleStat.reportMsgBoxShowEvent("YSDK_MsgBox_SHOW_TOAST", 0,
                                    "showToast", msgItem.getMessageId(), msgItem.getH5Url());
                        }
                        break;
                        case 1: {
                            FloatingWindowManager commandPool = FloatingWindowManager
                                    .getInstance();
                            AbstractFloatingWindowCommand command = new AbstractFloatingWindowCommand(2) {
                                @Override
                                public void executeWithTryCatch() {
                                    mMsgItem = msgItem;
                                    showWindow();
                                }
                            };
                            commandPool.addCommand(command);
                            MsgBoxModuleStat.reportMsgBoxShowEvent("YSDK_MsgBox_POP", 0,
                                    "showPopView", msgItem.getMessageId(), msgItem.getH5Url());
                        }
                        break;
                        case 4: {
                            FloatingWindowManager commandPool = FloatingWindowManager
                                    .getInstance();

                            AbstractFloatingWindowCommand command = new AbstractFloatingWindowCommand(2) {
                                @Override
                                public void executeWithTryCatch() {
                                    mMsgItem = msgItem;
                                    showWebView();
                                }
                            };
                            commandPool.addCommand(command);
                            MsgBoxModuleStat.reportMsgBoxShowEvent("YSDK_MsgBox_SHOW_H5", 0,
                                    "showH5View", msgItem.getMessageId(), msgItem.getH5Url());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, delayTime);
    }
}

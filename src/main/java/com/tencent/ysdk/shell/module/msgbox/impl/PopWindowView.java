/*
 * Pop-up dialog for a message item, inflated from a named layout whose views are looked up by
 * resource name. The constructor inflates the layout, binds the views and registers the click
 * listeners. updateViewContent then fills in the text, loads the banner image on a background
 * thread, and stores the ids and bubble command used later for stat reports and close handling.
 * Taps on the close button, the confirm button or the area outside the dialog, and the back key,
 * each remove the view from the window manager and send a close report and a click report.
 */
package com.tencent.ysdk.shell.module.msgbox.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.ysdk.module.icon.IBubbleCommand;
import com.tencent.ysdk.module.msgbox.MsgItem;
import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.framework.web.WebViewStatHelper;
import com.tencent.ysdk.shell.framework.web.router.IntentRouter;
import com.tencent.ysdk.shell.libware.ui.res.Res;
import com.tencent.ysdk.shell.libware.util.YSDKTextUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class PopWindowView extends RelativeLayout implements View.OnClickListener {

    /**
     * Codes sent in the close and click reports; one action may send different codes to each, as
     * onClick and dispatchKeyEvent show.
     */
    private static final int CLICK_TYPE_CLOSE = 1;

    private static final int CLICK_TYPE_MORE = 2;

    private static final int CLICK_TYPE_BLANK = 3;

    private static final int CLICK_TYPE_BACK = 4;

    /**
     * Banner URL, also tagged into the close reports; it stays null if no item with a background
     * picture has been shown.
     */
    private String mImageUrl;

    private String mPopInfoID;

    private String mPopInfoBussinessId;

    private TextView mContent;

    private TextView mTitle;

    private ImageView mCloseBtn;

    private Button mConfirmBtn;

    /**
     * Only a non-empty URL overwrites this, so an empty one keeps the previous value.
     */
    private String mConfirmBtnUrl;

    private ImageView mForcePopBanner;

    private RelativeLayout mDialog;

    private static final String UI_LAYOUT_POP = "com_tencent_ysdk_msgbox_popwindow_view";

    private static final String UI_ID_POP_CLOSE = "com_tencent_ysdk_icon_forcepop_xx";

    private static final String UI_ID_POP_CONTENT = "com_tencent_ysdk_icon_forcepop_content";

    private static final String UI_ID_POP_TITLE = "com_tencent_ysdk_icon_forcepop_title";

    private static final String UI_ID_POP_BUTTON = "com_tencent_ysdk_icon_forcepop_button";

    private static final String UI_ID_POP_DIALOG = "com_tencent_ysdk_icon_forcepop_layout";

    private static final String UI_ID_POP_BANNER = "com_tencent_ysdk_icon_forcepop_banner";

    /**
     * Taken from the item in updateViewContent and run only when the close button is pressed.
     */
    private IBubbleCommand mBubbleCommand;


    /**
     * A field with empty text keeps whatever the layout or an earlier call set.
     */
    public void updateViewContent(final MsgItem pushInfo) {

        if (!YSDKTextUtils.ckIsEmpty(pushInfo.getTitle())) {
            mTitle.setText(pushInfo.getTitle());
        }
        if (!YSDKTextUtils.ckIsEmpty(pushInfo.getText())) {
            mContent.setText(pushInfo.getText());
        }
        if (!YSDKTextUtils.ckIsEmpty(pushInfo.getPushButtonText())) {
            mConfirmBtn.setText(pushInfo.getPushButtonText());
        }
        if (!YSDKTextUtils.ckIsEmpty(pushInfo.getPushButtonUrl())) {
            mConfirmBtnUrl = pushInfo.getPushButtonUrl();
        }
        if (!YSDKTextUtils.ckIsEmpty(pushInfo.getBgPicUrl())) {
            // Clears the old banner before the download so a stale image does not show in the
            // meantime.
            mForcePopBanner.setImageBitmap(null);
            mImageUrl = pushInfo.getBgPicUrl();
            // The download runs on a new thread because Android does not allow network I/O on the
            // main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL(mImageUrl);
                        long startTime = SystemClock.elapsedRealtime();
                        InputStream in = url.openStream();
                        final Bitmap bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        if (bitmap != null) {
                            // Load time is reported only when decoding yields a bitmap, measured
                            // from just before the stream opens.
                            final long time = SystemClock.elapsedRealtime() - startTime;
                            WebViewStatHelper.reportOtherWindowLoadTime(time,
                                    WebViewStatHelper.appendPushID(mImageUrl,
                                            pushInfo.getMessageId(), pushInfo.getBussinessId()),
                                    "2");
                            // post hands the bitmap to the view's UI thread, the only thread that
                            // may set it.
                            mForcePopBanner.post(new Runnable() {
                                @Override
                                public void run() {
                                    mForcePopBanner.setImageBitmap(bitmap);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }
        // Stored even without a banner, for use in the close and click reports.
        mPopInfoID = pushInfo.getMessageId();
        mPopInfoBussinessId = pushInfo.getBussinessId();
        mBubbleCommand = pushInfo.getBubbleCommand();
    }

    private void initView() {
        mCloseBtn = findViewById(com.tencent.ysdk.shell.libware.ui.res.Res
                .id(UI_ID_POP_CLOSE));
        mTitle = findViewById(com.tencent.ysdk.shell.libware.ui.res.Res
                .id(UI_ID_POP_TITLE));
        mContent = findViewById(com.tencent.ysdk.shell.libware.ui.res.Res
                .id(UI_ID_POP_CONTENT));
        mConfirmBtn = findViewById(com.tencent.ysdk.shell.libware.ui.res.Res
                .id(UI_ID_POP_BUTTON));
        mDialog = findViewById(com.tencent.ysdk.shell.libware.ui.res.Res
                .id(UI_ID_POP_DIALOG));
        mForcePopBanner = findViewById(com.tencent.ysdk.shell.libware.ui.res.Res
                .id(UI_ID_POP_BANNER));
    }

    private void initEvents() {
        mCloseBtn.setOnClickListener(this);
        mConfirmBtn.setOnClickListener(this);
        mDialog.setOnClickListener(this);
        // The root view also gets the listener, so a tap outside the dialog box reaches onClick.
        this.setOnClickListener(this);
        // Requests focus so that key events such as back can reach dispatchKeyEvent.
        requestFocus();
    }

    @Override
    public void onClick(View v) {
        // Close button: sends close report 1, removes the view, runs the bubble command if
        // present, then sends click report 1.
        if (v
                .getId() == com.tencent.ysdk.shell.libware.ui.res.Res
                .id(UI_ID_POP_CLOSE)) {
            reportClose(CLICK_TYPE_CLOSE);
            close();
            if (mBubbleCommand != null) {
                mBubbleCommand.execute();
            }
            reportPopClickEvent(CLICK_TYPE_CLOSE);
        } else if (v == mConfirmBtn) {
            reportClose(CLICK_TYPE_BACK);
            if (!YSDKTextUtils.ckIsEmpty(mConfirmBtnUrl)) {
                IntentRouter.commonJump(
                        YSDKSystem.getInstance().getApplicationContext(), mConfirmBtnUrl,
                        4);
            }
            if (getParent() != null) {
                WindowManager windowManager = (WindowManager) (YSDKSystem.getInstance().getActivity().getSystemService(Context.WINDOW_SERVICE));
                windowManager.removeView(this);
            }
            reportPopClickEvent(CLICK_TYPE_MORE);
        } else if (v != mDialog) {
            reportClose(CLICK_TYPE_MORE);
            close();
            reportPopClickEvent(CLICK_TYPE_BLANK);
        }
    }

    private void reportClose(int type) {
        // Tags the banner URL with the ids that updateViewContent last stored.
        String reportUrl = WebViewStatHelper.appendPushID(mImageUrl, mPopInfoID, mPopInfoBussinessId);
        String conType = "2";
        WebViewStatHelper.reportOtherWindowClose(reportUrl, type, conType);
    }

    private void close() {
        // Returns early when the view is not attached, for example on a second close.
        if (getParent() == null) {
            return;
        }
        WindowManager windowManager = (WindowManager) (YSDKSystem.getInstance().getActivity().getSystemService(Context.WINDOW_SERVICE));
        windowManager.removeView(this);
    }

    public void reportPopClickEvent(int clickType) {
        Map<String, String> extraParam = new HashMap<String, String>();
        extraParam.put("click_type", String.valueOf(clickType));
        // String.valueOf turns a null id into the text "null".
        extraParam.put("pushId", String.valueOf(mPopInfoID));
        MsgBoxModuleStat.reportMsgBoxBasicEvent("YSDK_MsgBox_POP_CLICK", 0,
                "pop click", extraParam);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Handles back on key down only and consumes it by returning true; sends click report 4
        // and close report 3.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            reportPopClickEvent(CLICK_TYPE_BACK);
            reportClose(CLICK_TYPE_BLANK);
            close();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public PopWindowView(Context context) {
        super(context);
        // Inflating with this as the root attaches the layout's views to this RelativeLayout so
        // initView can find them. initEvents must come after initView because it uses the views
        // found there.
        LayoutInflater.from(context).inflate(com.tencent.ysdk.shell
                .libware.ui.res.Res.layout(UI_LAYOUT_POP), this);
        initView();
        initEvents();
    }
}

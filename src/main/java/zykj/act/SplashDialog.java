/*
 * Drives a splash overlay whose views belong to the host activity's layout. initView looks them up
 * through the activity, so it must run after that layout is set and before the other methods,
 * which use those fields. Progress, hiding, the reload prompt and the relaunch all go through
 * mSplashHandler by message code: 0 advances the progress text every 500 ms, 1 hides the splash, 2
 * swaps the login rows for a reload button, and 3 relaunches the app. show records the start time
 * that dismissSplash uses to keep the splash up for a minimum time.
 */
package zykj.act;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.tmgp.wujin.R;

import app.event.bus.EventDispatcher;

import zykj.MainActivity;
import zykj.common.EventCore;
import zykj.utils.SPUtils;
import zykj.utils.ToastUtils;

public class SplashDialog extends RelativeLayout {
	
	/**
	 * Set by show. If show was never called it stays 0, so dismissSplash finds the minimum long
	 * passed and hides at once.
	 */
	private long mStartTime;
	private long mleastShowTime = 2;  //默认显示最少2秒
	
	private String[] mTips = {
			"引擎加载中",
	};
	/**
	 * Next entry of mTips to show; message 0 wraps it back to 0 when it reaches the array length.
	 */
	private int mIndex = 0;
	private int mPercent = 0;
	private int mFontColor;
	private TextView mTipsView;
	
	private Activity mActivity;
	private View splash_layout;
	private View mLayout;
	private ProgressBar mLoading;
	private TextView mTxtReload;
	private TextView mTxtQQLogin;
	private TextView mTxtWXLogin;
	private LinearLayout mLLLogin;
	private LinearLayout ll_agree;
	private TextView txt_zcxy;
	private TextView txt_ysxy;
	private CheckBox cb_agree;
	
	/**
	 * 构造函数
	 * @param activity 需要全屏展示的activity
	 */
	public SplashDialog(Activity activity){
		super(activity);
		mActivity = activity;
	}

	private void openUserAgreement(View view){
		Intent intent = new Intent(mActivity, WebActivity.class);
		intent.putExtra("url", "https://res.game.example/zcxy.html");
		mActivity.startActivity(intent);
	}

	private void openPrivacyPolicy(View view){
		Intent intent = new Intent(mActivity, WebActivity.class);
		intent.putExtra("url", " https://res.game.example/ysxy.html");
		mActivity.startActivity(intent);
	}
	/**
	 * 重启应用
	 */
	private void restartApp(View view){
		SPUtils.put(mActivity, MainActivity.APP_KEY_CLEAR, true);
		// The clear flag is stored first, then message 3 relaunches the app one second later.
		mSplashHandler.sendEmptyMessageDelayed(3,1000);
	}

	/**
	 * 点击QQ登录事件
	 */
	private void loginWithQQ(View view){
		// Login events are posted only while the agreement box is ticked: code 1 for QQ here, 2
		// for WeChat below.
		if (cb_agree.isChecked()){
			EventDispatcher.getInstance().post(new EventCore.login(1));
		}else {
			ToastUtils.showLong(mActivity,"请先勾选并同意相关协议");
		}
	}

	/**
	 * 点击微信登录事件
	 */
	private void loginWithWeChat(View view){
		if (cb_agree.isChecked()){
			EventDispatcher.getInstance().post(new EventCore.login(2));
		}else {
			ToastUtils.showLong(mActivity,"请先勾选并同意相关协议");
		}
	}


	/**
	 * 隐藏SplashView
	 */
	public void dismissSplash() {
		// With the 2 s minimum, 500 ms elapsed schedules the hide after 1500 ms. Once the minimum
		// has passed the splash is hidden at once.
		long has_using_time = System.currentTimeMillis() - mStartTime;
		if (has_using_time < mleastShowTime * 1000) {
			mSplashHandler.sendEmptyMessageDelayed(1, mleastShowTime * 1000 - has_using_time);
		} else {
			mSplashHandler.sendEmptyMessage(1);
		}
	}
	
	/**
	 * 初始化View
	 */
	public void initView(){
		mTipsView = mActivity.findViewById(R.id.tipsView);
		splash_layout = mActivity.findViewById(R.id.splash_layout);

		mLayout = mActivity.findViewById(R.id.layout);
		mLoading = mActivity.findViewById(R.id.pb_loading);
		mTxtReload = mActivity.findViewById(R.id.txtReload);
		mTxtReload.setVisibility(INVISIBLE);
		mLLLogin = mActivity.findViewById(R.id.ll_Login);
		mLLLogin.setVisibility(INVISIBLE);
		mTxtQQLogin = mActivity.findViewById(R.id.txtQQLogin);
		mTxtWXLogin = mActivity.findViewById(R.id.txtWXLogin);
		ll_agree = mActivity.findViewById(R.id.ll_agree);
		ll_agree.setVisibility(INVISIBLE);
		txt_zcxy = mActivity.findViewById(R.id.txt_zcxy);
		txt_ysxy = mActivity.findViewById(R.id.txt_ysxy);
		cb_agree = mActivity.findViewById(R.id.cb_agree);

		// Math.random is in [0, 1), so i is 0 to 4 and one of the five backgrounds is always
		// picked.
		int i = (int) (Math.random() * 5);
		switch (i) {
			case 0:
				mLayout.setBackgroundResource(R.drawable.logo0);
				break;
			case 1:
				mLayout.setBackgroundResource(R.drawable.logo1);
				break;
			case 2:
				mLayout.setBackgroundResource(R.drawable.logo2);
				break;
			case 3:
				mLayout.setBackgroundResource(R.drawable.logo3);
				break;
			case 4:
				mLayout.setBackgroundResource(R.drawable.logo4);
				break;
		}

		txt_zcxy.findViewById(R.id.txt_zcxy).setOnClickListener(v -> openUserAgreement(v));
		txt_ysxy.findViewById(R.id.txt_ysxy).setOnClickListener(v -> openPrivacyPolicy(v));
		mTxtReload.setOnClickListener(view -> restartApp(view));
		mTxtQQLogin.setOnClickListener(view -> loginWithQQ(view));
		mTxtWXLogin.setOnClickListener(view -> loginWithWeChat(view));
		// Ten seconds after initView, message 2 hides the agreement and login rows and shows the
		// reload button; nothing here cancels it.
		mSplashHandler.sendEmptyMessageDelayed(2, 10000);
	}
	
	/**
	 * 设置背景色
	 */
	@Override
	public void setBackgroundColor(int color) {
		splash_layout.setBackgroundColor(color);
	}
	
	/**
	 * 设置字体颜色
	 */
	public void setFontColor(int color) {
		mTipsView.setTextColor(color);
	}
	
	/**
	 * 设置完成百分比 （0到100）
	 */
	public void setPercent(int percent) {
		// Out-of-range stored values are clamped first, the tick loop starts when the stored value
		// is 0, a new value is kept only if higher, and reaching exactly 100 hides the splash.
		// Example: stored 0, setPercent(30) sends message 0 and stores 30; a later setPercent(20)
		// changes nothing; setPercent(100) stores 100 and sends message 1.
		if (mPercent > 100) {
			mPercent = 100;
		}
		if (mPercent < 0) {
			mPercent = 0;
		}
		if (mPercent == 0) {
			mSplashHandler.sendEmptyMessage(0);
		}
		if (mPercent < percent) {
			mPercent = percent;
		}
		if (mPercent == 100) {
			mSplashHandler.sendEmptyMessage(1);
		}
		System.out.println("=========================("+ mPercent + "%)");
	}
	
	/**
	 * 设置进度条文字
	 */
	public void setTips(String[] tips) {
		mTips = tips;
	}
	
	/**
	 * 显示闪屏
	 */
	public void show() {
		mStartTime = System.currentTimeMillis();
		splash_layout.setVisibility(VISIBLE);
	}

	public void showTextInfo(boolean visible) {
		if(visible)
			mTipsView.setVisibility(VISIBLE);
		else
			mTipsView.setVisibility(INVISIBLE);
	}

	public void showTextLogin(boolean visible) {
		mLoading.setVisibility(INVISIBLE);
		mTipsView.setVisibility(INVISIBLE);
		if(visible) {
			ll_agree.setVisibility(VISIBLE);
			mLLLogin.setVisibility(VISIBLE);
		}
		else {
			ll_agree.setVisibility(INVISIBLE);
			mLLLogin.setVisibility(INVISIBLE);
		}
	}

	public void showTextTip(String str){
		mTipsView.setText(str);
	}

	/**
	 * Bound to the main looper, so handling runs on the UI thread whichever thread sends the
	 * message.
	 */
	public Handler mSplashHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
			    // At 100 the loop ends by not rescheduling itself; hiding still needs message 1.
			    if (mPercent == 100) {
			    	return;
			    }
				int mTipsLen = mTips.length;
				if (mTipsLen > 0) {
					if (mIndex >= mTipsLen) {
						mIndex = 0;
					}
					if (mPercent == 100) {
						mPercent = 99;
					}
					mLoading.setProgress(mPercent);
					mTipsView.setText(mTips[mIndex] + "(" + mPercent + "%)");
					mIndex++;
					// The tick advances on its own: from 30 it shows 30% at once, then one more
					// per tick, so 99% appears about 35 s later unless setPercent raises it.
					mPercent++;
				}
				// With an empty mTips the percent never advances, but the loop keeps rescheduling.
				mSplashHandler.sendEmptyMessageDelayed(0, 500);
				break;
			case 1:
				splash_layout.setVisibility(INVISIBLE);
				break;
			case 2:
				ll_agree.setVisibility(INVISIBLE);
				mLLLogin.setVisibility(INVISIBLE);
				mTxtReload.setVisibility(VISIBLE);
			    break;
			case 3:
				Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage(mActivity.getApplication().getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mActivity.startActivity(intent);
				break;
			}

		}
	};
}

package com.tencent.ysdk.shell.module.share.impl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tencent.ysdk.module.share.ShareCallBack;
import com.tencent.ysdk.module.share.impl.IScreenImageCapturer;
import com.tencent.ysdk.module.share.impl.ShareRet;
import com.tencent.ysdk.module.share.impl.ShareRet.ShareType;
import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.framework.config.Config;
import com.tencent.ysdk.shell.framework.request.HttpResponseHandler;
import com.tencent.ysdk.shell.framework.request.YSDKServer;
import com.tencent.ysdk.shell.libware.apk.PackageUtils;
import com.tencent.ysdk.shell.libware.encrypt.MD5;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.module.Module;
import com.tencent.ysdk.shell.module.icon.impl.IconModuleStat;
import com.tencent.ysdk.shell.module.share.ShareInterface;
import com.tencent.ysdk.shell.module.share.request.GetSharePicRequest;
import com.tencent.ysdk.shell.module.share.request.GetSharePicResponse;
import com.tencent.ysdk.shell.module.user.impl.qq.QQUserApi;
import com.tencent.ysdk.shell.module.user.impl.wx.WXUserApi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ShareModule extends Module implements ShareInterface
{

	/**
	 * checkWXCallBack accepts an intent only when its "wx_transaction" extra starts with this
	 * prefix, and returns false for any other transaction.
	 */
	public static final String WX_SHARE_PREFIX = "WXShare";
	public static final String TAG = "YSDK_SHARE";
	private Tencent mTencent;
	private IWXAPI mWXAPI;
	private ShareCallBack mShareCallBack;
	private QQShareCallBack mQQCallBack;
	private SharePanelView mSharePanelView;
	/**
	 * Every result path calls this wrapper rather than mShareCallBack, so statistics are reported
	 * even when the game registered no callback; it stays null until initShare runs.
	 */
	public ShareCallBack mShareCallBackWrapper;
	private ShareManagerQQ managerQQ;
	private ShareManagerWX managerWX;
	private ShareManagerBBS managerBBS;
	private ScreenCapture screenCapture;
	/**
	 * Set true by captureScreen just before it opens the panel, copied into each new ShareRet's
	 * isFromCap and into GetSharePicRequest, and cleared by share() and by the server response
	 * handlers.
	 */
	private boolean mIsFromScreenCapture = false;

	/**
	 * The single in-flight result: each share call replaces it, so a channel callback that arrives
	 * after a newer share has started fills the newer object; callbacks and reports dereference it
	 * without creating one.
	 */
	public ShareRet lastStartedShareRet;

	/**
	 * Maps the WX error code taken from the result intent onto retCode/retMsg and picks the
	 * callback: 0 goes to onSuccess, -2 to onCancel, and every other value to onError (e.g. -3
	 * becomes ERR_WX_ERR_SENT_FAILED). The caller must ensure lastStartedShareRet is non-null, as
	 * checkWXCallBack does; without the wrapper nothing is recorded.
	 */
	private void handleShareResultByErrorCode(int errCode)
	{
		if (mShareCallBackWrapper == null)
		{
			return;
		}

		switch (errCode)
		{
		case -1:
			lastStartedShareRet.retCode = ShareRet.ERR_WX_ERR_ERR_COMM;
			lastStartedShareRet.retMsg = "一般未知错误";
			mShareCallBackWrapper.onError(lastStartedShareRet);
			break;
		case -5:
			lastStartedShareRet.retCode = ShareRet.ERR_WX_ERR_UNSUPPORT;
			lastStartedShareRet.retMsg = "微信不支持";
			mShareCallBackWrapper.onError(lastStartedShareRet);
			break;
		case -4:
			lastStartedShareRet.retCode = ShareRet.ERR_WX_ERR_AUTH_DENIED;
			lastStartedShareRet.retMsg = "认证失败";
			mShareCallBackWrapper.onError(lastStartedShareRet);
			break;
		case -3:
			lastStartedShareRet.retCode = ShareRet.ERR_WX_ERR_SENT_FAILED;
			lastStartedShareRet.retMsg = "发送失败";
			mShareCallBackWrapper.onError(lastStartedShareRet);
			break;
		case -2:
			lastStartedShareRet.retCode = ShareRet.ERR_WX_ERR_USER_CANCEL;
			lastStartedShareRet.retMsg = "用户取消";
			mShareCallBackWrapper.onCancel(lastStartedShareRet);
			break;
		case 0:
			lastStartedShareRet.retCode = ShareRet.SUCCESS;
			lastStartedShareRet.retMsg = "分享成功";
			mShareCallBackWrapper.onSuccess(lastStartedShareRet);
			break;
		// Any code outside -5..0 lands here as ERR_WX_ERR_UNKNOWN.
		default:
			lastStartedShareRet.retCode = ShareRet.ERR_WX_ERR_UNKNOWN;
			lastStartedShareRet.retMsg = "未知错误";
			mShareCallBackWrapper.onError(lastStartedShareRet);
			break;

		}

	}

	/**
	 * 接受qq分享回调
	 *
	 */
	public class QQShareCallBack implements IUiListener
	{

		/**
		 * Fires when the user backs out of the QQ share UI; the cancel code is written before the
		 * null check, so lastStartedShareRet must already exist.
		 */
		@Override
		public void onCancel()
		{
			Logger.d(TAG, "QQ分享回调Cancel");
			lastStartedShareRet.retCode = ShareRet.ERR_QQ_ERR_USER_CANCEL;
			lastStartedShareRet.retMsg = "用户取消";
			if (mShareCallBackWrapper != null)
			{
				mShareCallBackWrapper.onCancel(lastStartedShareRet);
			}
		}

		/**
		 * The response object is ignored; success is reported only if a share was started.
		 */
		@Override
		public void onComplete(Object response)
		{
			Logger.d(TAG, "QQ分享回调OK ");
			if (lastStartedShareRet != null)
			{
				lastStartedShareRet.retCode = ShareRet.SUCCESS;
				lastStartedShareRet.retMsg = "分享成功";

				if (mShareCallBackWrapper != null)
				{
					mShareCallBackWrapper.onSuccess(lastStartedShareRet);
				}
			}
		}

		/**
		 * Packs the UiError's message, code and detail into retMsg, while retCode is always
		 * ERR_QQ_ERR_COMM.
		 */
		@Override
		public void onError(UiError e)
		{
			Logger.d(TAG, "QQ分享回调Err");
			lastStartedShareRet.retCode = ShareRet.ERR_QQ_ERR_COMM;
			lastStartedShareRet.retMsg = ("QQErrMsg:" + e.errorMessage + "QQErrCode:" + e.errorCode
					+ "QQErrCode:" + e.errorDetail);
			if (mShareCallBackWrapper != null)
			{
				mShareCallBackWrapper.onError(lastStartedShareRet);
			}
		}

		/**
		 * Warnings are only logged and produce no result for the game.
		 */
		@Override
		public void onWarning(int warningCode)
		{
			Logger.d(TAG, "QQLoginCallback onWarning " + warningCode);

		}

	}

	/**
	 * bbs分享回调
	 *
	 */
	public class BBSShareCallBack
	{

		/**
		 * Receives BBS outcomes from the ShareManagerBBS created in initShare; each method writes
		 * a BBS code into lastStartedShareRet and routes it through the wrapper.
		 */
		public void onCancel()
		{
			lastStartedShareRet.retCode = ShareRet.ERR_BBS_USER_CANCEL;
			lastStartedShareRet.retMsg = "用户取消";
			if (mShareCallBackWrapper != null)
			{
				mShareCallBackWrapper.onCancel(lastStartedShareRet);
			}
		}

		/**
		 * The BBS error code and message go only into retMsg; retCode is always ERR_BBS_ERR_COMM.
		 */
		public void onFail(String errCode, String errMsg)
		{
			lastStartedShareRet.retCode = ShareRet.ERR_BBS_ERR_COMM;
			lastStartedShareRet.retMsg = "BBSErrMsg:" + errMsg + " QQErrCode:" + errCode;

			if (mShareCallBackWrapper != null)
			{
				mShareCallBackWrapper.onError(lastStartedShareRet);
			}
		}

		public void onSuccess()
		{
			lastStartedShareRet.retCode = ShareRet.SUCCESS;
			lastStartedShareRet.retMsg = "分享成功";

			if (mShareCallBackWrapper != null)
			{
				mShareCallBackWrapper.onSuccess(lastStartedShareRet);
			}
		}

	}

	/**
	 * Only names the module; the share objects are created later in init.
	 */
	public ShareModule()
	{
		this.name = "share";
	}

	/**
	 * Reuses the QQ and WX API objects held by the user module. A single QQShareCallBack serves
	 * both managerQQ and onActivityResult, so QQ results from either route reach the same handler.
	 */
	private void initShare()
	{
		mTencent = QQUserApi.getInstance().getQQApi(); // Open QQ Api
		mWXAPI = WXUserApi.getInstance().getWXApi(); // Open WX Api

		mQQCallBack = new QQShareCallBack();
		managerQQ = new ShareManagerQQ(mTencent, mQQCallBack);
		managerWX = new ShareManagerWX(mWXAPI);
		managerBBS = new ShareManagerBBS(new BBSShareCallBack());

		// screen capture init
		screenCapture = new ScreenCapture();

		// ShareCallBackWrapper init
		mShareCallBackWrapper = new ShareCallBack()
		{

			// Forwards to the game's callback when one is registered, then reports. URL shares, as
			// judged by ShareModuleStat.isURLShareType, go to the H5 end report with status 0;
			// image shares send a panel-callback event built from lastStartedShareRet.
			@Override
			public void onSuccess(ShareRet ret)
			{

				Logger.d(TAG, ret.toString());
				if (mShareCallBack != null)
				{
					mShareCallBack.onSuccess(ret);
				} else
				{
					Logger.e(TAG, "Share Call Back not reg!");
				}

				if (ShareModuleStat.isURLShareType(ret))
				{
					ShareModuleStat.reportH5URLshareEnd(0, ret.url, ret.shareType, String.valueOf(ret.retCode), ret.retMsg);
				} else
				{
					// The try keeps any failure while building the report from escaping into the
					// share channel's callback.
					try
					{
						HashMap<String, String> flowInfo = new HashMap<String, String>();
						flowInfo.put("shareChannel", lastStartedShareRet.shareType.name());
						flowInfo.put("isScreenCap", String.valueOf(lastStartedShareRet.isFromCap));
						flowInfo.put("extInfo", lastStartedShareRet.extInfo);
						flowInfo.put("shareResult", "SUCCESS");
						IconModuleStat.reportIconBasicEvent("YSDK_Icon_SHARE_PANEL_CALLBACK", 0, "click", flowInfo);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}

			// Same forwarding and reporting as onSuccess, but with status -1 for URL shares and
			// "CANCEL" as the panel result.
			@Override
			public void onCancel(ShareRet ret)
			{
				if (mShareCallBack != null)
				{
					mShareCallBack.onCancel(ret);
				} else
				{
					Logger.e(TAG, "Share Call Back not reg!");
				}

				if (ShareModuleStat.isURLShareType(ret))
				{
					ShareModuleStat.reportH5URLshareEnd(-1, ret.url, ret.shareType, String.valueOf(ret.retCode), ret.retMsg);
				} else
				{
					try
					{
						HashMap<String, String> flowInfo = new HashMap<String, String>();
						flowInfo.put("shareChannel", lastStartedShareRet.shareType.name());
						flowInfo.put("isScreenCap", String.valueOf(lastStartedShareRet.isFromCap));
						flowInfo.put("extInfo", lastStartedShareRet.extInfo);
						flowInfo.put("shareResult", "CANCEL");
						IconModuleStat.reportIconBasicEvent("YSDK_Icon_SHARE_PANEL_CALLBACK", 0, "click", flowInfo);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}

			// The panel report reads code and message from lastStartedShareRet rather than from
			// ret; every caller in this class passes that same object.
			@Override
			public void onError(ShareRet ret)
			{
				if (mShareCallBack != null)
				{
					mShareCallBack.onError(ret);
				} else
				{
					Logger.e(TAG, "Share Call Back not reg!");
				}

				if (ShareModuleStat.isURLShareType(ret))
				{
					ShareModuleStat.reportH5URLshareEnd(-1, ret.url, ret.shareType, String.valueOf(ret.retCode), ret.retMsg);
				} else
				{
					try
					{
						HashMap<String, String> flowInfo = new HashMap<String, String>();
						flowInfo.put("shareChannel", lastStartedShareRet.shareType.name());
						flowInfo.put("isScreenCap", String.valueOf(lastStartedShareRet.isFromCap));
						flowInfo.put("extInfo", lastStartedShareRet.extInfo);
						flowInfo.put("shareResult", "Error code:" + lastStartedShareRet.retCode
								+ " Error msg:" + lastStartedShareRet.retMsg);
						IconModuleStat.reportIconBasicEvent("YSDK_Icon_SHARE_PANEL_CALLBACK", 0, "click", flowInfo);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		};
	}

	/**
	 * The share objects are built only when "YSDK_SHARE_SWITCH" is on (default true). When it is
	 * off, screenCapture and the wrapper stay null, so captureScreen logs and returns,
	 * setScreenCapturer does nothing, and the channel callbacks skip delivery.
	 */
	@Override
	public void init()
	{
		super.init();

		if (Config.isSwitchEnabled("YSDK_SHARE_SWITCH", true))
		{
			initShare();
		} else
		{
			Logger.w(TAG, "Share Module is closed");
		}

	}

	/**
	 * A game-initiated share is never marked as a capture; extInfo is normalised here and again in
	 * each shareTo* method.
	 */
	@Override
	public void share(Bitmap bmp, String title, String desc, String extInfo)
	{
		mIsFromScreenCapture = false;
		innerShare(bmp, title, desc, false, checkExtInfo(extInfo));

	}

	/**
	 * Only these two request codes are handed to the QQ SDK together with mQQCallBack; all other
	 * codes are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 10103 || requestCode == 10104)
		{
			Tencent.onActivityResultData(requestCode, resultCode, data, mQQCallBack);
		}

	}

	/**
	 * Reports the panel opening, then lazily creates one SharePanelView on the plugin context and
	 * reuses it on later calls. Each call sets the image again and registers a fresh listener that
	 * captures this call's bitmap, texts and extInfo, so the panel buttons share whatever was
	 * passed most recently.
	 */
	public void innerShare(final Bitmap bitmap, final String title, final String description, boolean isScreenCap,
			final String extInfo)
	{
		Logger.d(TAG, "show share panel");

		// report
		HashMap<String, String> flowInfo2 = new HashMap<String, String>();
		flowInfo2.put("isScreenCap", String.valueOf(isScreenCap));
		flowInfo2.put("extInfo", extInfo);
		IconModuleStat.reportIconBasicEvent("YSDK_Icon_SHARE_PANEL_OPEN", 0, "open", flowInfo2);
		// show panel
		if (mSharePanelView == null)
		{
			mSharePanelView = new SharePanelView(YSDKSystem.getInstance().getPluginContext());
		}
		mSharePanelView.setIsScreenCap(isScreenCap);
		mSharePanelView.setScreenCap(bitmap);
		mSharePanelView.regShareClickListener(new SharePanelView.OnShareClickListener()
		{

			@Override
			public void onShareWX_Timeline()
			{
				shareToWXTimeline(bitmap, title, description, extInfo);

			}

			@Override
			public void onShareWX()
			{
				shareToWXFriend(bitmap, title, description, extInfo);

			}

			@Override
			public void onShareQZone()
			{
				shareToQZone(bitmap, title, description, extInfo);

			}

			@Override
			public void onShareQQ()
			{
				shareToQQFriend(bitmap, title, description, extInfo);
			}

			@Override
			public void onShareBBS()
			{
				shareToBBS(bitmap, title, description, extInfo);

			}
		});
		mSharePanelView.showSharePanel();

	}

	/**
	 * Image-share pattern: normalise extInfo, then replace lastStartedShareRet before building,
	 * because buildShareImageInner routes on its shareType and the result callbacks fill it. The
	 * click report is sent after the build has been dispatched.
	 */
	@Override
	public void shareToWXFriend(Bitmap bitmap, String title, String description, String extInfo)
	{
		String extInfo_inner = checkExtInfo(extInfo);
		lastStartedShareRet = new ShareRet();
		lastStartedShareRet.extInfo = extInfo_inner;
		lastStartedShareRet.shareType = ShareRet.ShareType.WXFriend;
		lastStartedShareRet.isFromCap = mIsFromScreenCapture;

		buildShareImage(bitmap, title, description, extInfo_inner);

		// report
		shareReport();
	}

	/**
	 * Same sequence as shareToWXFriend; WXTimeLine takes the WX image path.
	 */
	@Override
	public void shareToWXTimeline(Bitmap bitmap, String title, String description, String extInfo)
	{
		String extInfo_inner = checkExtInfo(extInfo);
		lastStartedShareRet = new ShareRet();
		lastStartedShareRet.extInfo = extInfo_inner;
		lastStartedShareRet.shareType = ShareRet.ShareType.WXTimeLine;
		lastStartedShareRet.isFromCap = mIsFromScreenCapture;

		buildShareImage(bitmap, title, description, extInfo_inner);

		// report
		shareReport();
	}

	@Override
	public void shareToQQFriend(Bitmap bitmap, String title, String description, String extInfo)
	{
		String extInfo_inner = checkExtInfo(extInfo);
		lastStartedShareRet = new ShareRet();
		lastStartedShareRet.extInfo = extInfo_inner;
		lastStartedShareRet.shareType = ShareRet.ShareType.QQFriend;
		lastStartedShareRet.isFromCap = mIsFromScreenCapture;

		buildShareImage(bitmap, title, description, extInfo_inner);

		// report
		shareReport();
	}

	/**
	 * BBS is not a QQ type, so it takes the WX image path, which uploads the image, downloads the
	 * server copy and hands that file to managerBBS.
	 */
	@Override
	public void shareToBBS(Bitmap bitmap, String title, String description, String extInfo)
	{
		String extInfo_inner = checkExtInfo(extInfo);
		lastStartedShareRet = new ShareRet();
		lastStartedShareRet.extInfo = extInfo_inner;
		lastStartedShareRet.shareType = ShareRet.ShareType.BBS;
		lastStartedShareRet.isFromCap = mIsFromScreenCapture;

		buildShareImage(bitmap, title, description, extInfo_inner);

		// report
		shareReport();
	}

	/**
	 * Same fields as the other image channels, but here the click report is sent before the image
	 * is built.
	 */
	@Override
	public void shareToQZone(Bitmap bitmap, String title, String description, String extInfo)
	{
		String extInfo_inner = checkExtInfo(extInfo);
		lastStartedShareRet = new ShareRet();
		lastStartedShareRet.extInfo = extInfo_inner;
		lastStartedShareRet.shareType = ShareRet.ShareType.QZone;
		lastStartedShareRet.isFromCap = mIsFromScreenCapture;

		// report

		shareReport();

		buildShareImage(bitmap, title, description, extInfo_inner);

	}

	/**
	 * URL shares never come from a capture; url is stored so the wrapper's H5 end report can
	 * include it. QQ URL shares pass thumbURL straight to managerQQ, and the start report is sent
	 * right after.
	 */
	@Override
	public void shareURLToQQFriend(String thumbURL, String url, String title, String description, String extInfo)
	{
		String extInfo_inner = checkExtInfo(extInfo);
		lastStartedShareRet = new ShareRet();
		lastStartedShareRet.extInfo = extInfo_inner;
		lastStartedShareRet.shareType = ShareRet.ShareType.QQFriendURL;
		lastStartedShareRet.isFromCap = false;
		lastStartedShareRet.url = url;

		buildShareURL(thumbURL, url, title, description);

		// report
		ShareModuleStat.reportH5URLshareStart(0, url, lastStartedShareRet.shareType, "0", "");
	}

	@Override
	public void shareURLToQZone(String thumbURL, String url, String title, String description, String extInfo)
	{
		String extInfo_inner = checkExtInfo(extInfo);
		lastStartedShareRet = new ShareRet();
		lastStartedShareRet.extInfo = extInfo_inner;
		lastStartedShareRet.shareType = ShareRet.ShareType.QZoneURL;
		lastStartedShareRet.isFromCap = false;
		lastStartedShareRet.url = url;

		buildShareURL(thumbURL, url, title, description);

		// report
		ShareModuleStat.reportH5URLshareStart(0, url, lastStartedShareRet.shareType, "0", "");
	}

	/**
	 * For WX the thumbnail is downloaded in the background first, so this start report fires
	 * before that download finishes.
	 */
	@Override
	public void shareURLToWXFriend(String thumbURL, String url, String title, String description, String extInfo)
	{
		String extInfo_inner = checkExtInfo(extInfo);
		lastStartedShareRet = new ShareRet();
		lastStartedShareRet.extInfo = extInfo_inner;
		lastStartedShareRet.shareType = ShareRet.ShareType.WXFriendURL;
		lastStartedShareRet.isFromCap = false;
		lastStartedShareRet.url = url;

		buildShareURL(thumbURL, url, title, description);

		// report
		ShareModuleStat.reportH5URLshareStart(0, url, lastStartedShareRet.shareType, "0", "");
	}

	@Override
	public void shareURLToWXTimeline(String thumbURL, String url, String title, String description, String extInfo)
	{
		String extInfo_inner = checkExtInfo(extInfo);
		lastStartedShareRet = new ShareRet();
		lastStartedShareRet.extInfo = extInfo_inner;
		lastStartedShareRet.shareType = ShareRet.ShareType.WXTimeLineURL;
		lastStartedShareRet.isFromCap = false;
		lastStartedShareRet.url = url;

		buildShareURL(thumbURL, url, title, description);

		// report
		ShareModuleStat.reportH5URLshareStart(0, url, lastStartedShareRet.shareType, "0", "");
	}

	/**
	 * Replaces any earlier callback; with null, the wrapper only logs "not reg" and still reports.
	 */
	@Override
	public void regShareCallBack(ShareCallBack callBack)
	{
		mShareCallBack = callBack;
	}

	/**
	 * Captures off the main thread. A Bitmap result sets the capture flag and opens the panel with
	 * the app name as title and the extInfo "SDKcaptureImg", which passes checkExtInfo unchanged
	 * (13 word characters). A null result only logs an error.
	 */
	@Override
	public void captureScreen()
	{
		if (screenCapture == null)
		{
			Logger.e(TAG, "未注册分享截屏功能，请参考Wiki以及YSDK Demo处理截屏&分享模块");
			return;
		}
		new AsyncTask()
		{

			@Override
			protected Bitmap doInBackground(Object... params)
			{
				Bitmap capBitmap = null;
				try
				{
					// Exceptions are caught so that doInBackground returns null and onPostExecute
					// takes the error branch.
					capBitmap = screenCapture.captureScreen();
				} catch (Exception e)
				{
					e.printStackTrace();
					Logger.e(TAG, "获取屏幕Bitmap异常");
				}
				return capBitmap;
			}

			@Override
			protected void onPostExecute(Object result)
			{
				super.onPostExecute(result);

				if (result != null && result instanceof Bitmap)
				{
					// report
					IconModuleStat.reportIconBasicEvent("YSDK_Icon_CAPTURE_CLICK", 0, "click", null);

					mIsFromScreenCapture = true;

					innerShare((Bitmap) result, PackageUtils.getAppName(YSDKSystem
									.getInstance().getApplicationContext()), "游戏截图", mIsFromScreenCapture,
							"SDKcaptureImg");

				}

				else
				{
					Logger.e(TAG, "截屏功能异常，未能截取屏幕图像，请参考Wiki以及YSDK Demo处理截屏&分享模块");
				}
			}
		}.execute();

	}

	/**
	 * Returns true only when the intent carries a transaction with WX_SHARE_PREFIX and a share has
	 * been started; in that case the result is delivered before returning.
	 */
	@Override
	public boolean checkWXCallBack(Intent data)
	{
		Logger.d(TAG, "onResp");
		if (data == null)
		{
			return false;
		}
		String transaction = data.getStringExtra("wx_transaction");
		// only transactions started by the share module are handled here
		if (TextUtils.isEmpty(transaction) || !transaction.startsWith(WX_SHARE_PREFIX))
		{
			return false;
		}

		if (lastStartedShareRet == null)
		{
			return false;
		}

		// A missing error-code extra defaults to -1, which handleShareResultByErrorCode reports as
		// the common WX error.
		int result = data.getIntExtra("wx_share_err_code", -1);
		handleShareResultByErrorCode(result);
		return true;

	}

	@Override
	public void setScreenCapturer(IScreenImageCapturer capturer)
	{
		// Without the share switch no ScreenCapture was created, so there is nothing to register.
		if (screenCapture != null)
		{
			screenCapture.setScreenImageCapturer(capturer);
		}
	}

	/**
	 * Reads the whole response into memory in 1024-byte chunks. The stream is closed even when a
	 * read fails, and any IOException propagates to the caller.
	 */
	private byte[] urlToByteArray(String urlStr) throws IOException
	{
		URL url = new URL(urlStr);
		URLConnection conn = url.openConnection();
		InputStream in = conn.getInputStream();

		byte[] buffer = new byte[1024];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			while (true)
			{
				int offset = in.read(buffer);
				if (offset == -1)
				{
					break;
				}
				baos.write(buffer, 0, offset);
			}
		} finally
		{
			in.close();
		}

		byte[] bs = baos.toByteArray();
		baos.close();
		return bs;
	}

	/**
	 * Routes on the shareType that the calling shareURLTo* method just set; any other type does
	 * nothing.
	 */
	private void buildShareURL(String thumbURL, String webURL, String title, String description)
	{
		if (lastStartedShareRet.shareType == ShareRet.ShareType.QQFriendURL
				|| lastStartedShareRet.shareType == ShareRet.ShareType.QZoneURL)
		{
			buildShareQQUrl(thumbURL, webURL, title, description, lastStartedShareRet.shareType);
		} else if (lastStartedShareRet.shareType == ShareRet.ShareType.WXFriendURL
				|| lastStartedShareRet.shareType == ShareRet.ShareType.WXTimeLineURL)
		{
			buildShareWxUrl(thumbURL, webURL, title, description, lastStartedShareRet.shareType);
		}

	}

	/**
	 * QQ takes the thumbnail and web URLs directly, so no download happens here.
	 */
	private void buildShareQQUrl(String thumbURL, String webURL, String title, String description, ShareType type)
	{
		if (type == ShareType.QQFriendURL)
		{
			managerQQ.shareURLToFriend(thumbURL, webURL, title, description);
		} else if (type == ShareType.QZoneURL)
		{
			managerQQ.shareURLToQZone(thumbURL, webURL, title, description);
		}

	}

	/**
	 * Downloads the thumbnail off the main thread into the task's own field, which onPostExecute
	 * reads. If the download fails, the field stays null: no share starts and no result callback
	 * fires, and only the API report records the error.
	 */
	private void buildShareWxUrl(final String thumbURL, final String webURL, final String title,
			final String description, final ShareType shareType)
	{
		new AsyncTask()
		{

			byte[] thumbBitmapBytes;

			@Override
			protected File doInBackground(Object... arg0)
			{

				try
				{
					thumbBitmapBytes = urlToByteArray(thumbURL);
					apiReport(0, "0", "", "requestWX_Download_Image");

				} catch (IOException e)
				{
					e.printStackTrace();
					apiReport(-1, "-1", "downloadImageError", "requestWX_Download_Image");
				}

				return null;
			}

			@Override
			protected void onPostExecute(Object result)
			{
				super.onPostExecute(result);
				if (thumbBitmapBytes != null)
				{
					if (shareType == ShareType.WXFriendURL)
					{
						managerWX.shareURLToFriend(thumbBitmapBytes, webURL, title, description);
					} else if (shareType == ShareType.WXTimeLineURL)
					{
						managerWX.shareURLToWXTimeline(thumbBitmapBytes, webURL, title, description);
					}
				}
			}

		}.execute();
	}

	/**
	 * Any exception thrown while building is reported as "Native Error" and turned into a null
	 * return instead of reaching the panel click.
	 */
	public File buildShareImage(Bitmap bitmap, String title, String description, String extInfo_inner)
	{
		try
		{

			return buildShareImageInner(bitmap, title, description);
		} catch (Exception e)
		{

			e.printStackTrace();
			apiReport(-1, "-1", "Native Error", "build Image");
			return null;

		}

	}

	/**
	 * QQFriend and QZone take the QQ path; WXFriend, WXTimeLine and BBS take the WX path. Both
	 * paths continue asynchronously, so "build Image" success is reported here before the server
	 * answers.
	 */
	private File buildShareImageInner(final Bitmap bitmap, final String title, final String description)
	{
		final ShareType shareType = lastStartedShareRet.shareType;
		if (shareType == ShareType.QQFriend || shareType == ShareType.QZone)
		{
			buildShareQQImage(bitmap, title, description, shareType);
		} else
		{
			buildShareWxImage(bitmap, title, description, shareType);
		}

		// File names change only once a second, so this write can land on the same file that the
		// build method just saved.
		File imageFile = saveToSD(bitmap);
		apiReport(0, "0", "", "build Image");

		return imageFile;
	}

	/**
	 * Saves the bitmap, uploads it, and on ret 0 downloads the returned imgUrl into the cache in
	 * the background before passing the file to BBS or WX. The capture flag is read when the
	 * request is built.
	 */
	private void buildShareWxImage(final Bitmap bitmap, final String title, final String description,
			final ShareType shareType)
	{
		File imageFile = saveToSD(bitmap);
		final File localFile = imageFile;
		HttpResponseHandler responseHandler = new HttpResponseHandler()
		{

			@Override
			public void onResponse(Object msg)
			{
				Logger.d(msg.toString());
				final GetSharePicResponse picResponse = (GetSharePicResponse) msg;
				if (picResponse.ret == 0)
				{
					// 拉取图片
					new AsyncTask()
					{

						File imageFile;

						@Override
						protected File doInBackground(Object... arg0)
						{

							try
							{
								imageFile = saveToSD(picResponse.imgUrl);
								apiReport(0, "0", "", "requestWX_Download_Image");

							} catch (IOException e)
							{
								e.printStackTrace();
								apiReport(-1, "-1", "downloadImageError", "requestWX_Download_Image");
							}

							// delete bitmap file
							localFile.deleteOnExit();
							return null;
						}

						@Override
						protected void onPostExecute(Object result)
						{
							super.onPostExecute(result);

							// The file is shared only if the download produced it; otherwise no
							// result reaches the game.
							if (imageFile != null && imageFile.exists())
							{
								if (shareType == ShareType.BBS)
								{
									managerBBS
											.shareToBBS(
													imageFile,
													title,
													description,
													"http://qzs.qq.com/open/mobile/community/index.html#/edit?posttag=103&screenshot=1");
								} else if (shareType == ShareType.WXFriend)
								{
									managerWX.shareToFriend(imageFile, title, description);
								} else if (shareType == ShareType.WXTimeLine)
								{
									managerWX.shareToTimeLine(imageFile, title, description);
								}
							}
						}

					}.execute();

					// reset flag
					mIsFromScreenCapture = false;

					// report
					apiReport(0, "0", "", "requestWX");

				} else
				{
					Logger.w("share get bad response");
					// report
					apiReport(-1, String.valueOf(picResponse.flag), picResponse.msg,
							"requestWX");

				}

				// delete bitmap file
				localFile.deleteOnExit();
			}
		};

		YSDKServer.getInstance().doRequest(
				new GetSharePicRequest(localFile, lastStartedShareRet.shareType, mIsFromScreenCapture,
						responseHandler));

	}

	/**
	 * QQ shares use the server's imgUrl directly, with no local download. The capture flag is
	 * reset after either response branch.
	 */
	private void buildShareQQImage(final Bitmap bitmap, final String title, final String description,
			final ShareType shareType)
	{
		File imageFile = saveToSD(bitmap);
		final File localFile = imageFile;
		HttpResponseHandler responseHandler = new HttpResponseHandler()
		{

			@Override
			public void onResponse(Object msg)
			{
				Logger.d(msg.toString());
				final GetSharePicResponse picResponse = (GetSharePicResponse) msg;
				if (picResponse.ret == 0)
				{

					// report QQ Request

					apiReport(0, "0", "", "request QQ success");
					if (shareType == ShareType.QQFriend)
					{
						managerQQ.shareToFriend(picResponse.imgUrl, title, description);
					} else if (shareType == ShareType.QZone)
					{
						managerQQ.shareToQZone(picResponse.imgUrl, title, description);
					}

					// report
					apiReport(0, "0", "", "requestQQ");

				} else
				{
					Logger.w("share get bad response");
					// report
					apiReport(-1, String.valueOf(picResponse.flag), picResponse.msg,
							"requestQQ");

				}

				localFile.deleteOnExit();

				// reset flag
				mIsFromScreenCapture = false;
			}
		};

		YSDKServer.getInstance().doRequest(
				new GetSharePicRequest(localFile, lastStartedShareRet.shareType, mIsFromScreenCapture,
						responseHandler));
	}

	/**
	 * Null or empty becomes "". Otherwise the value is trimmed, a value longer than 20 is cut to
	 * its first 19 characters, and anything that is not entirely word characters becomes "".
	 * Example: "  lv_10 " gives "lv_10", while "a-b" gives "".
	 */
	private String checkExtInfo(String extInfo_inner)
	{
		if (TextUtils.isEmpty(extInfo_inner))
		{
			extInfo_inner = "";
		} else
		{
			extInfo_inner = extInfo_inner.trim();
			if (extInfo_inner.length() > 20)
			{
				extInfo_inner = extInfo_inner.substring(0, 19);
			}

			if (!extInfo_inner.matches("\\w+"))
			{
				extInfo_inner = "";
			}
		}
		return extInfo_inner;
	}

	/**
	 * Sends the click event for the channel that was just set up; lastStartedShareRet must be
	 * non-null.
	 */
	private void shareReport()
	{

		HashMap<String, String> flowInfo = new HashMap<String, String>();
		flowInfo.put("shareChannel", lastStartedShareRet.shareType.name());
		flowInfo.put("isScreenCap", String.valueOf(lastStartedShareRet.isFromCap));
		flowInfo.put("extInfo", lastStartedShareRet.extInfo);
		IconModuleStat.reportIconBasicEvent("YSDK_Icon_SHARE_CLICK", 0, "click", flowInfo);
	}

	/**
	 * ret is the event's result code and step names the stage being reported; channel, capture
	 * flag and extInfo come from lastStartedShareRet, which must exist.
	 */
	public void apiReport(int ret, String errcode, String errmsg, String step)
	{
		HashMap<String, String> flowInfo = new HashMap<String, String>();
		flowInfo.put("shareChannel", lastStartedShareRet.shareType.name());
		flowInfo.put("isScreenCap", String.valueOf(lastStartedShareRet.isFromCap));
		flowInfo.put("extInfo", lastStartedShareRet.extInfo);
		flowInfo.put("errCode", errcode);
		flowInfo.put("errMsg", errmsg);
		IconModuleStat.reportIconBasicEvent("YSDK_Icon_SHARE_API", ret, step, flowInfo);
	}

	/**
	 * 将图片保存到应用缓存目录
	 *
	 * @param bmp 要保存的图片
	 */
	public File saveToSD(Bitmap bmp)
	{
		// The name is "game", a 14-digit local-time stamp down to the second, and ".png"; two
		// saves within the same second share one file.
		long millis = System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String strDate = sdf.format(new Date(millis));

		String filename = "game" + "%s" + ".png";
		filename = String.format(filename, strDate);
		Context context = YSDKSystem.getInstance().getApplicationContext();
		File cachepath = context.getCacheDir();

		File file = new File(cachepath.toString(), filename);

		// A failed createNewFile is only logged; FileOutputStream creates the file anyway.
		if (!file.exists())
		{
			try
			{
				file.createNewFile();
			} catch (IOException e1)
			{
				e1.printStackTrace();
			}
		}

		// 生成文件
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		} finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// The file is returned even if the write failed, possibly empty.
		return file;
	}

	/**
	 * The cache file is named by the MD5 of the URL, so a URL that was downloaded before is reused
	 * without fetching it again. Download errors propagate after the partial file is removed.
	 */
	private File saveToSD(String imgUrl) throws IOException
	{
		String filename = MD5.toMD5(imgUrl);
		Context context = YSDKSystem.getInstance().getApplicationContext();
		File cachepath = context.getCacheDir();

		File file = new File(cachepath.toString(), filename);

		if (!file.exists())
		{
			file.createNewFile();

			InputStream in = null;
			OutputStream out = null;
			try
			{
				in = new URL(imgUrl).openConnection().getInputStream();

				byte[] buffer = new byte[1024];
				out = new FileOutputStream(file);
				while (true)
				{
					int offset = in.read(buffer);
					if (offset == -1)
					{
						break;
					}
					out.write(buffer, 0, offset);
				}
			} catch (IOException e)
			{
				// A failed download leaves no cache file, so the next share of the URL tries again.
				file.delete();
				throw e;
			} finally
			{
				if (out != null)
				{
					out.close();
				}
				if (in != null)
				{
					in.close();
				}
			}
		}
		return file;

	}

}

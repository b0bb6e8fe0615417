/*
 * Inspects the host app's manifest at run time for the two activities QQ login relies on, and logs
 * an error plus tip text for each problem found. checkSDKConfig looks both activities up through
 * PackageManager. The first block checks AuthActivity's launch mode and noHistory flag. The second
 * block runs the base-class config-change and theme checks on AssistActivity, then resolves scheme
 * intents against AuthActivity. Each lookup has its own try, so a missing AuthActivity still lets
 * the rest be checked; results appear only in logs.
 */
package com.tencent.ysdk.shell.module.user.impl.qq;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.module.BaseModuleSelfCheck;

public class QQUserModuleSelfCheck extends BaseModuleSelfCheck{

	/**
	 * SDK 配置检查
	 */
	public static void checkSDKConfig() {
		Context context = YSDKSystem.getInstance().getApplicationContext();
		String packageName = context.getPackageName();

		/*com.tencent.tauth.AuthActivity*/
		try {
			ActivityInfo ai = context.getPackageManager().getActivityInfo(
					new ComponentName(packageName, "com.tencent.tauth.AuthActivity"), PackageManager.GET_META_DATA);
			// Any launch mode other than singleTask is reported with its numeric value.
			if(ai.launchMode != ActivityInfo.LAUNCH_SINGLE_TASK){
				printQQConfigError("AndroidMainfest: the launchMode of com.tencent.tauth.AuthActivity should be singleTask, " +
						"now is:" + ai.launchMode);
			}
			// Masks the flags so that only the noHistory bit decides; other flags set on the
			// activity do not affect the result.
			boolean isNoHistory = (ai.flags & ActivityInfo.FLAG_NO_HISTORY) ==
					ActivityInfo.FLAG_NO_HISTORY;
			if(!isNoHistory){
				printQQConfigError("AndroidMainfest: the noHistory of com.tencent.tauth.AuthActivity must be true");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			printQQConfigError("AndroidMainfest: activity: " + "com.tencent.tauth.AuthActivity" + "has not been " +
					"declared in AndroidMainfest.xml !");
		}

		/*com.tencent.connect.common.AssistActivity*/
		try {
			// The scheme checks sit inside this try, so when AssistActivity is not declared they
			// are skipped along with the AssistActivity checks.
			ActivityInfo ai = context.getPackageManager().getActivityInfo(
					new ComponentName(packageName, "com.tencent.connect.common.AssistActivity"), PackageManager.GET_META_DATA);

			//检查QQ参数配置是否正确
			if (checkConfigChanges(ai, "com.tencent.connect.common.AssistActivity") == false) {
				showQQConfigTips();
			}
			if (checkActivityTheme(ai, "com.tencent.connect.common.AssistActivity") == false) {
				showQQConfigTips();
			}

			/*android:scheme*/
			Intent mIntent = new Intent();
			mIntent.setData(Uri.parse("tencent" + YSDKSystem.getInstance().getQQAppId() + "://"));
			boolean isScheme = queryIntentFilter(mIntent, "com.tencent.tauth.AuthActivity");
			if (isScheme == false) {
				printQQConfigError("AndroidMainfest: QQ AppID in ysdkconf.ini  must be the same " +
						"as configed in AndroidMainfest.xml");
			}
			/*android:category*/
			mIntent.setAction("android.intent.action.VIEW");
			mIntent.addCategory("android.intent.category.DEFAULT");
			mIntent.addCategory("android.intent.category.BROWSABLE");
			isScheme = queryIntentFilter(mIntent, "com.tencent.tauth.AuthActivity");
			if (isScheme == false) {
				printQQConfigError("AndroidMainfest: AuthActivity" +
						" Category Error");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			printQQConfigError("AndroidMainfest: activity: " + "com.tencent.connect.common.AssistActivity" + "has not" +
					" been " +
					"declared in AndroidMainfest.xml !");
		}
	}

	/**
	 * 打印错误信息
	 *
	 * @param message 错误信息
	 */
	private static void printQQConfigError(String message) {
		// Each error is followed by the tip text, so several problems print the tip several times.
		printConfigErrorInfo(message);
		showQQConfigTips();
	}

	/**
     * 打印提示信息
     */
	private static void showQQConfigTips() {
		Logger.e("YSDK_CHECK", "* 注意：YSDK配置检测模块检测到您QQ接入相关配置错误,请通过下面的链接检查确认：");
		Logger.e("YSDK_CHECK", "* http://wiki.open.qq.com/wiki/%E5%BE%AE%E4%BF%A1%E4%B8%8E%E6%89%8BQ%E6%8E%A5%E5%85%A5#3.1_.E6.89.8BQ.E6.8E.A5.E5.85.A5AndroidMainfest.E4.BF.AE.E6.94.B9");
	}

}

/*
 * Parses the reply to a QQ user-info request into a UserInnerPersonInfo keyed by the open id given
 * at construction, and saves it through QQUserTableModel. parseJson lets the base class read the
 * common fields first. Only ret 0 leads to profile parsing; any other value logs the raw JSON as a
 * warning. toString appends the profile fields to the base text.
 */
package com.tencent.ysdk.shell.module.user.impl.qq.request;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.shell.framework.request.HttpResponse;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.libware.util.SafeJSONObject;
import com.tencent.ysdk.shell.module.user.impl.UserInnerPersonInfo;
import com.tencent.ysdk.shell.module.user.impl.qq.db.QQUserTableModel;

import org.json.JSONException;

public class QQQueryUserInfoResponse extends HttpResponse{

	private static final String PARAM_NICKNAME = "nickname";
	private static final String PARAM_GENDER = "gender";
	private static final String PARAM_PROVINCE = "province";
	private static final String PARAM_CITY = "city";
	private static final String PARAM_COUNTRY = "country";
	private static final String PARAM_PICTURE = "figureurl";
    private static final String PARAM_USERID = "user_id";
    private static final String PARAM_QQ_AVATAR = "qq_face_url";

	public UserInnerPersonInfo info = new UserInnerPersonInfo();

	public QQQueryUserInfoResponse(String openId){
		info.openId = openId;
	}

	@Override
	public void parseJson(SafeJSONObject json) {
		super.parseBaseJson(json);
		// ret is set by parseBaseJson just above, so it must run first.
		if (ret == 0) {
			parseQQQueryUserInfoRespones(json);
		}else{
			Logger.w(json.toString());
		}
	}

	private void parseQQQueryUserInfoRespones(SafeJSONObject json) {
		try {
			// A JSONException from any getString ends parsing at that point: fields read before it
			// stay set, and savePersonInfo is skipped.
			info.nickName = json.getString(PARAM_NICKNAME);
			info.gender = json.getString(PARAM_GENDER);

			String avatarUrl;
			// qq_face_url is preferred; figureurl is read only when it is absent.
			if (json.has(PARAM_QQ_AVATAR))
				avatarUrl = json.getString(PARAM_QQ_AVATAR);
			else
				avatarUrl = json.getString(PARAM_PICTURE);
			info.setPicURLs(ePlatform.QQ, avatarUrl);
			// user_id is optional, unlike country, city and province, which are read
			// unconditionally.
			if (json.has(PARAM_USERID)) {
                info.userId = json.getString(PARAM_USERID);
            }
			info.country = json.getString(PARAM_COUNTRY);
			info.city = json.getString(PARAM_CITY);
			info.province = json.getString(PARAM_PROVINCE);
			Logger.d("YSDK_USER_QQ", info.toString());
			// Saving happens only after every required field has been read without an exception.
			QQUserTableModel.savePersonInfo(info);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		if(info != null){
			buffer.append("&nickName=" + info.nickName);
			buffer.append("&gender=" + info.gender);
			buffer.append("&pictureSmall=" + info.pictureSmall);
			buffer.append("&pictureMiddle=" + info.pictureMiddle);
			buffer.append("&pictureLarge=" + info.pictureLarge);
			buffer.append("&province=" + info.province);
			buffer.append("&country=" + info.country);
			buffer.append("&city=" + info.city);
		}
		return super.toString() + buffer.toString();
	}

}

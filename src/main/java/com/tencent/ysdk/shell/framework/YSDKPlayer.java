package com.tencent.ysdk.shell.framework;

/**
 * The logged-in player as the user info query last gave it.
 */
public class YSDKPlayer {

    private static final YSDKPlayer sInstance = new YSDKPlayer();

    private String mOpenId = "";
    private String mNickName = "";
    private String mPictureUrl = "";

    public static YSDKPlayer getInstance() {
        return sInstance;
    }

    public synchronized void setPlayerInfo(String openId, String nickName, String pictureUrl) {
        mOpenId = openId;
        mNickName = nickName;
        mPictureUrl = pictureUrl;
    }
}

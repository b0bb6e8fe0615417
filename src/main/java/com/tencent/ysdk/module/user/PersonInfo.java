package com.tencent.ysdk.module.user;

public class PersonInfo {
    public String openId = "";
    public String nickName = "";
    public String gender = "";
    public String pictureSmall = "";
    public String pictureMiddle = "";
    public String pictureLarge = "";
    public String province = "";
    public String city = "";
    public String country = "";
    public String userId = "";

    @Override
    public String toString() {
        return "openId=" + openId + "&nickName=" + nickName + "&gender=" + gender + "&pictureMiddle="
                + pictureMiddle + "&province=" + province + "&city=" + city + "&country=" + country;
    }
}

package com.tencent.ysdk.module.user;

import java.util.Vector;

/**
 * A login result as the game receives it. ret 0 with flag 0 is a success; until a result is
 * filled it reads as a failure.
 */
public class UserLoginRet {
    public int ret = 1;
    public int flag = -1;
    public String msg = "";
    public int platform = 0;
    public String open_id = "";
    public String pf = "";
    public String pf_key = "";
    public String nick_name = "";
    /**
     * The server's own error code when the flag is this SDK's.
     */
    public int errorCode = 0;
    /**
     * When the record was last stored, in seconds.
     */
    public long update_timestamp = 0;
    public Vector<UserToken> token = new Vector<UserToken>();

    private String regChannel = "";
    /**
     * 1 for a user the server has not seen before.
     */
    private int userType = 0;
    /**
     * 0 a login the user started, 1 a local login, 2 a timer login, 3 a logout.
     */
    private int loginType = 0;

    public UserLoginRet() {
    }

    /**
     * Copies every field of other (the token list as a new list); a null other leaves the defaults.
     */
    public UserLoginRet(UserLoginRet other) {
        if (other == null) {
            return;
        }
        ret = other.ret;
        flag = other.flag;
        msg = other.msg;
        platform = other.platform;
        open_id = other.open_id;
        pf = other.pf;
        pf_key = other.pf_key;
        nick_name = other.nick_name;
        errorCode = other.errorCode;
        update_timestamp = other.update_timestamp;
        token = new Vector<UserToken>(other.token);
        regChannel = other.regChannel;
        userType = other.userType;
        loginType = other.loginType;
    }

    public String getRegChannel() {
        return regChannel;
    }

    public void setRegChannel(String regChannel) {
        this.regChannel = regChannel == null ? "" : regChannel;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    @Override
    public String toString() {
        return "ret=" + ret + "&flag=" + flag + "&msg=" + msg + "&platform=" + platform
                + "&open_id=" + open_id + "&pf=" + pf + "&regChannel=" + regChannel
                + "&userType=" + userType + "&loginType=" + loginType + "&token=" + token + "\n";
    }
}

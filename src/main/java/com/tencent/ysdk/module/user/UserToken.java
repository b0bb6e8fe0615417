package com.tencent.ysdk.module.user;

/**
 * A login token. type: 1 QQ access, 2 QQ pay, 3 WeChat access, 4 WeChat refresh, 5 guest pay;
 * expiration is in seconds since the epoch.
 */
public class UserToken {
    public int type = 0;
    public String value = "";
    public long expiration = 0;

    @Override
    public String toString() {
        return "type=" + type + "&value=" + value + "&expiration=" + expiration;
    }
}

/*
 * Carries a QQ login result: the token and expiry fields are public and filled by callers,
 * parseQQLoginResponse copies the server-check fields from a QQUserCheckResponse, and toString
 * appends the token data to the parent's text.
 */
package com.tencent.ysdk.shell.module.user.impl.qq;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.shell.module.user.impl.qq.request.QQUserCheckResponse;

public class QQUserLoginRet extends UserLoginRet {
    public String access_token = "";
    public long access_token_expire = 0;
    public String pay_token = "";
    public long pay_token_expire = 0;


    public QQUserLoginRet() {
        // Platform is fixed at QQ for this subclass.
        this.platform = ePlatform.QQ.val();
    }

    /**
     * Copies only the check result fields; the tokens, expiries and open id keep whatever values
     * were set before.
     */
    public void parseQQLoginResponse(QQUserCheckResponse response) {
        this.ret = response.ret;
        this.flag = response.flag;
        this.pf = response.pf;
        this.pf_key = response.pfKey;
        this.nick_name = response.nick_name;
        this.setRegChannel(response.regChannel);
        this.setUserType(response.first);
    }

    @Override
    public String toString() {
        String str;
        str  = "access_token : " +access_token + "\n";
        str += "access_token_expire : " +access_token_expire + "\n";
        str += "pay_token :" +pay_token + "\n";
        str += "pay_token_expire" +pay_token_expire+ "\n";
        str += "regChannel" +getRegChannel()+ "\n";
        return "QQUserLoginRet : \n" + super.toString() + str;
    }
}

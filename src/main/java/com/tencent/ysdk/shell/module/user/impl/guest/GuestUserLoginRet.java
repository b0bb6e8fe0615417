/*
 * Guest login result that carries a pay token alongside the shared login fields, and can fill
 * itself from a guest login server response.
 */
package com.tencent.ysdk.shell.module.user.impl.guest;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.shell.module.user.impl.guest.request.GuestUserLoginResponse;

public class GuestUserLoginRet extends UserLoginRet {
	public String pay_token = "";

	public GuestUserLoginRet() {
		platform = ePlatform.Guest.val();
	}

	public void parseGuestLoginResponse(GuestUserLoginResponse rsp) {
		this.ret = rsp.ret;
		// The flag is reset to 0 whatever the response carries; only ret and msg come from the
		// server.
		this.flag = 0;
		this.msg = rsp.msg;

		this.platform = ePlatform.Guest.val();
		this.open_id = rsp.openid;
		this.pay_token = rsp.pay_token;

		this.pf = rsp.pf;
		this.pf_key = rsp.pfKey;

		this.setRegChannel(rsp.regChannel);
		this.setUserType(rsp.first);
	}

}

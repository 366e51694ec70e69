// Stand-in for the WeChat SDK: WeChat's answer to a request. It arrives in an intent's extras:
// int BaseReq.KEY_TYPE and int KEY_ERRCODE (one of ErrCode; the app's WXEntryActivity takes 0 as
// success).
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class BaseResp {
	public static final String KEY_ERRCODE = "wechat.errCode";

	public int errCode;

	public interface ErrCode {
		int ERR_OK = 0;
		/**
		 * In the WeChat SDK, user cancel is -2 and auth denied is -4, not 1 and 2.
		 */
		int ERR_USER_CANCEL = 1;
		int ERR_AUTH_DENIED = 2;
	}

	static BaseResp fromBundle(Bundle b) {
		BaseResp resp = new BaseResp();
		resp.errCode = b.getInt(KEY_ERRCODE);
		return resp;
	}
}

// Stand-in for the WeChat SDK: a request to or from WeChat. One from WeChat arrives in an
// intent's extras: int KEY_TYPE (its type) and no BaseResp.KEY_ERRCODE.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class BaseReq {
	public static final String KEY_TYPE = "wechat.type";

	public String transaction;
	int type;

	public int getType() {
		return type;
	}

	static BaseReq fromBundle(Bundle b) {
		BaseReq req = new BaseReq();
		req.type = b.getInt(KEY_TYPE);
		return req;
	}
}

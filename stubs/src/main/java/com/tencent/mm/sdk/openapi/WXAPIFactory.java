// Stand-in for the WeChat SDK: makes the IWXAPI. There is no WeChat app here: registering always
// succeeds, and a request sent after registering is kept in sentReq instead of going to WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class WXAPIFactory {
	public static BaseReq sentReq;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, true);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			boolean registered;

			public boolean registerApp(String id) {
				registered = true;
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				Bundle b = intent == null ? null : intent.getExtras();
				if (b == null || !b.containsKey(BaseReq.KEY_TYPE)) {
					return false;
				}
				if (b.containsKey(BaseResp.KEY_ERRCODE)) {
					handler.onResp(BaseResp.fromBundle(b));
				} else {
					handler.onReq(BaseReq.fromBundle(b));
				}
				return true;
			}

			public boolean sendReq(BaseReq req) {
				if (!registered) {
					return false;
				}
				sentReq = req;
				return true;
			}
		};
	}
}

// Stand-in for the WeChat SDK: the app's handle on WeChat (register, hand over callbacks, send).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
	boolean registerApp(String appId);

	// Hands the request or response carried by the intent's extras (see BaseReq, BaseResp) to
	// the handler; false when the intent carries none.
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

	boolean sendReq(BaseReq req);
}

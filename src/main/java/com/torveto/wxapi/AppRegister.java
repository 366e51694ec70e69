/*
 * On any broadcast, creates an API object for the app id and registers the app with it. The object
 * is kept in the public static api field.
 */
package com.torveto.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torveto.util.Utility;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {
	public static IWXAPI api;
	private String TAG="AppRegister";

	@Override
	public void onReceive(Context context, Intent intent) {
		api = WXAPIFactory.createWXAPI(context,"YOUR_WECHAT_APP_ID");
	Utility.WriteLog(TAG, "is onReceive");
		api.registerApp("YOUR_WECHAT_APP_ID");			
	}
}

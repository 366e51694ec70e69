/*
 * Base activity for the Tencent QQ login. It listens for the "com.tencent.auth.BROWSER" broadcast,
 * and when that broadcast carries an access token it stores the token and its absolute expiry time
 * in the shared Global application object. It then asks TencentOpenAPI for the OpenId and stores
 * that as well. Subclasses must call registerIntentReceivers before authorization starts and must
 * assign global, because the receiver writes to it. onDestroy unregisters the receiver.
 */
package com.torveto.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.torveto.util.Global;
import com.torveto.util.Utility;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.Callback;
import com.tencent.tauth.http.TDebug;

import java.util.Date;

public class tencentBase extends Activity {
	private String TAG="tencentBase";
	Context mcontext;
	public static final String CALLBACK = "auth://tauth.qq.com/";
	public AuthReceiver receiver;
	public String mAccessToken;
	public String mOpenId;
	Global global;
	public static final int PROGRESS = 0;
	public String scope = "get_user_info,get_user_profile,add_share,add_topic,list_album,upload_pic,add_album";

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregister only when registerIntentReceivers has run, because unregistering a receiver
		// that was never registered throws IllegalArgumentException.
		if (receiver != null) {
			unregisterIntentReceivers();
		}
	}

	public void registerIntentReceivers() {
		receiver = new AuthReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tencent.auth.BROWSER");
		// From Android 13 on, the receiver is registered as not exported, so only broadcasts sent
		// from inside this app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	private void unregisterIntentReceivers() {
		unregisterReceiver(receiver);
	}

	public class AuthReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle exts = intent.getExtras();
			String access_token = exts.getString("access_token");
			String expires_in = exts.getString("expires_in");
			// Success and error are not exclusive: if the extras hold both a token and an error,
			// both branches below run.
			String error_ret = exts.getString("error");
			String error_des = exts.getString("error_description");
			Utility.WriteLog(TAG,String.format(
					"expires_in:%s", expires_in));

			if (access_token != null) {
				mAccessToken = access_token;
				global.setAccess_token(mAccessToken);
				Date dtnow=new Date();
				// expires_in counts seconds from now, so "3600" gives now + 3,600,000 ms, saved as
				// epoch milliseconds. A null or non-numeric value throws NumberFormatException
				// here, after the token has already been saved.
				Date end=new Date(dtnow.getTime()+Long.parseLong(expires_in)*1000);
				global.setExpires_in(String.valueOf(end.getTime()));
				// The progress dialog is skipped while the activity is finishing, since showing a
				// dialog on a finishing activity can fail.
				if (!isFinishing()) {
					showDialog(PROGRESS);
				}
				TencentOpenAPI.openid(access_token, new Callback() {

					@Override
					public void onSuccess(final Object obj) {
						// The result is posted to the UI thread, so mOpenId and Global are updated
						// there and not on the callback's thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mOpenId = ((OpenId) obj).getOpenId();
								Utility.WriteLog(TAG,"openid:" + mOpenId);
								global.setQq_mOpenId(mOpenId);
							}
						});
					}

					@Override
					public void onFail(int ret, final String msg) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								TDebug.msg(msg, getApplicationContext());
							}
						});
					}

					@Override
					public void onCancel(int flag) {
					}
				});
			}
			if (error_ret != null) {
				Utility.showToast(
						context,
						"获取access token失败"
								+ "\n错误码: "
								+ error_ret
								+ "\n错误信息: "
								+ error_des);
			}
		}
	}
}

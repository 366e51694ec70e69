/*
 * Builds the settings screen and keeps the sign-in state of three external accounts, along with
 * cache cleaning and feedback. setMenuView inflates the layout, and setButtonMenu decides which
 * button of each login/cancel pair shows, based on tokens held in Global and AuthoSharePreference,
 * then wires their clicks. Taobao authorization returns through onActivityResult, which parses the
 * token fragment, stamps it with server time and hands it to the listener from
 * getAuthorizeListener. QQ authorization returns as a broadcast caught by AuthReceiver, which
 * stores the token and its expiry and signals the handler to swap the buttons. Page-view analytics
 * bracket the screen's life in onCreate and onStop.
 */
package com.torveto.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torveto.R;
import com.torveto.sina.AuthoSharePreference;
import com.torveto.sina.AuthorizeActivity;
import com.torveto.util.Global;
import com.torveto.util.Utility;
import com.torveto.util.iq_common;
import com.taobao.top.android.TOPUtils;
import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.auth.AccessToken;
import com.taobao.top.android.auth.AuthActivity;
import com.taobao.top.android.auth.AuthError;
import com.taobao.top.android.auth.AuthException;
import com.taobao.top.android.auth.AuthorizeListener;
import com.taobao.top.android.auth.RefreshToken;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.TencentOpenAPI2;
import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.Callback;
import com.tencent.tauth.http.TDebug;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.UMFeedbackService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Supplies AuthActivity with the TOP client and the authorize listener through the two overrides
 * near the end of the class.
 */
public class setting extends AuthActivity {

	String TAG = "setting";

	iq_common ic = new iq_common();
	/**
	 * Read once when the activity is constructed and sent with every countPage call.
	 */
	private String ids = ic.getIDS();
	private TopAndroidClient client = TopAndroidClient
			.getAndroidClientByAppKey("YOUR_TAOBAO_APP_KEY");
	Context mcontext;
	/**
	 * Permission scope passed to TencentOpenAPI2.logIn when the QQ button is clicked.
	 */
	private String scope = "get_user_info,get_user_profile,add_share,add_topic,list_album,upload_pic,add_album";

	ProgressDialog m_pDialog;

	private static final String CALLBACK = "mauth://tauth.qq.com/";

	public static final int PROGRESS = 0;

	Global global;
	/**
	 * Page code this screen reports to countPage; onStop copies it into iq_common.prePage so the
	 * next screen reports this one as its predecessor.
	 */
	private static String currentPage = "7";

	/**
	 * Set by the openid lookup after a QQ token arrives, and passed back into logIn on later
	 * clicks, so it stays null until the first successful lookup.
	 */
	public String mOpenId;
	public String mAccessToken;
	private AuthReceiver receiver;
	Button qqbtn;
	Button cancel_qqbtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		global = (Global) getApplicationContext();

		mcontext = this;

		// setMenuView is also called on every resume, so the layout and all listeners are rebuilt
		// each time the screen returns to the foreground.
		setMenuView();
		onEventStart();
	}

	private void onEventStart() {
		// umeng数据统计

		MobclickAgent.onEventBegin(this, iq_common.eventSetting, "oncreate");

		// iq 后台需要统计数据start
		ic.countPage(mcontext, currentPage, iq_common.prePage, "", "1", ids);
	}

	@Override
	protected void onStop() {
		// umeng统计

		MobclickAgent.onEventEnd(this, iq_common.eventSetting, "onend");

		// iq 后台需要统计数据end
		ic.countPage(mcontext, currentPage, iq_common.prePage, "", "2", ids);
		// Must come after the end event, which still has to report the previous prePage.
		iq_common.prePage = currentPage;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// receiver is only set once setButtonMenu has run, so the guard avoids unregistering when
		// nothing was registered.
		if (receiver != null) {
			unregisterIntentReceivers();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setMenuView();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is reported as unhandled and the superclass is not called for it, so this method
		// does not start the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	void setMenuView() {

		setContentView(R.layout.setting_layout);
		Button mTitle_back_btn;
		mTitle_back_btn = (Button) findViewById(R.id.title_back);
		mTitle_back_btn.setVisibility(View.GONE);
		mTitle_back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// 刷新按钮

		ImageButton mTtitle_refresh_btn = (ImageButton) findViewById(R.id.title_refresh);
		mTtitle_refresh_btn.setVisibility(View.GONE);

		// 中间标题
		final TextView tmTitleTxt = (TextView) findViewById(R.id.title_text);
		tmTitleTxt.setText("系统设置");

		setButtonMenu();
	}

	void setButtonMenu() {

		// 关于我们
		Button aboutusbtn = (Button) findViewById(R.id.aboutusbtn);
		aboutusbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(setting.this, aboutUs.class);
				startActivity(intent);
			}
		});

		// 新浪微博
		final Button sinasbtn = (Button) findViewById(R.id.sinasbtn);
		final Button cancel_sinasbtn = (Button) findViewById(R.id.cancel_sinasbtn);

		// The login button shows only when the stored token is an empty string; a null or
		// non-empty token shows the cancel button instead.
		if (AuthoSharePreference.getToken(mcontext) != null
				&& AuthoSharePreference.getToken(mcontext).length() <= 0) {
			sinasbtn.setVisibility(View.VISIBLE);
			cancel_sinasbtn.setVisibility(View.GONE);
		} else {
			sinasbtn.setVisibility(View.GONE);
			cancel_sinasbtn.setVisibility(View.VISIBLE);
		}

		sinasbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mcontext, AuthorizeActivity.class);
				intent.putExtra("share", false);
				intent.putExtra("islogin", true);
				startActivity(intent);
			}
		});

		cancel_sinasbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancelling writes an empty token, which is exactly the state the check above
				// treats as signed out.
				AuthoSharePreference.putToken(mcontext, "");
				Utility.showToast(mcontext,
						getString(R.string.alert_canclesina));
				cancel_sinasbtn.setVisibility(View.GONE);
				sinasbtn.setVisibility(View.VISIBLE);
			}
		});

		// 淘宝网授权
		final Button taobaobtn = (Button) findViewById(R.id.taobobtn);
		final Button cancel_taobaobtn = (Button) findViewById(R.id.cancel_taobobtn);

		// The nickname is appended to the cancel label only when both the mobile token and the
		// nickname are non-empty.
		if (global.getMobileToken() != null
				&& global.getMobileToken().length() > 0
				&& global.getTaobaousernick() != null
				&& global.getTaobaousernick().length() > 0) {
			cancel_taobaobtn.setText(getResources().getString(R.string.setmenu8)
					+ "-" + global.getTaobaousernick());
		}

		// Taobao counts as signed in only with a stored access token for the saved user id and a
		// positive id; otherwise the authorize button shows.
		AccessToken at = client.getAccessToken(global.getTaobaouserid());
		if (at != null && global.getTaobaouserid() > 0) {
			RefreshToken rt = at.getRefreshToken();
			if (rt != null) {
				at.getStartDate();
				Utility.WriteLog(TAG, "r2_expires:" + rt.getReExpiresIn());
				Date start = at.getStartDate();
				// The refresh-token lifetime is in seconds, so it is scaled to milliseconds. For
				// example, a start of 1,000,000 ms with 3600 s gives an end of 4,600,000 ms, and
				// once now is past that end the user must authorize again.
				Date end = new Date(start.getTime() + rt.getReExpiresIn() * 1000);
				Date end1 = new Date(start.getTime() + at.getExpiresIn() * 1000);
				Date dtnow = new Date();
				if (dtnow.after(end)) {
					taobaobtn.setVisibility(View.VISIBLE);
					cancel_taobaobtn.setVisibility(View.GONE);
				} else {

					taobaobtn.setVisibility(View.GONE);
					cancel_taobaobtn.setVisibility(View.VISIBLE);

					// 刷新token

					userId = global.getTaobaouserid();

					// While the refresh token is still valid, the access token is refreshed.
					// Errors are ignored and the success text goes to setTopResultText.
					client.refreshToken(userId, new AuthorizeListener() {

						@Override
						public void onComplete(AccessToken accessToken) {
							Log.e(TAG, accessToken.getStartDate().toGMTString());
							String r2_expires = (String) accessToken
									.getAdditionalInformation().get(
											"r2_expires_in");
							setTopResultText(accessToken.getStartDate()
									.toGMTString()
									+ " r2:"
									+ (String) r2_expires);

						}

						@Override
						public void onError(AuthError e) {
						}

						@Override
						public void onAuthException(AuthException e) {
						}
					}, true);
				}

			} else {
				taobaobtn.setVisibility(View.VISIBLE);
				cancel_taobaobtn.setVisibility(View.GONE);
			}

		} else {
			taobaobtn.setVisibility(View.VISIBLE);
			cancel_taobaobtn.setVisibility(View.GONE);

		}

		taobaobtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String authorizationUrl = "https://oauth.taobao.com/authorize?response_type=token&view=wap&client_id=YOUR_TAOBAO_APP_KEY&redirect_uri=appcallback://&state=1212&scope=item,promotion,item,usergrade";

				Intent inetnt = new Intent(mcontext, WebViewActivity.class);
				inetnt.putExtra("title", "淘宝网");
				inetnt.putExtra("projectname", "淘宝授权");

				inetnt.putExtra("urlStr", authorizationUrl);
				inetnt.putExtra("requesttype", 2);
				// Request code 1; the web view is expected to answer with result code 2 and the
				// callback URL in the url extra, which onActivityResult parses.
				startActivityForResult(inetnt, 1);

			}
		});

		// 取消授权

		cancel_taobaobtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Resetting the id to 0 is enough for the next setButtonMenu run to show the
				// authorize button, because that check needs a positive id; the client is not
				// touched here.
				global.setTaobaouserid(0L);
				global.setMobileToken("");
				taobaobtn.setVisibility(View.VISIBLE);
				cancel_taobaobtn.setVisibility(View.GONE);
				Utility.showToast(mcontext, "取消授权成功");
			}
		});

		// 清空缓存
		Button cleanbtn = (Button) findViewById(R.id.cleanbtn);
		cleanbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cleanTmp();

			}
		});

		// 意见反馈
		Button feebackbtn = (Button) findViewById(R.id.feebackbtn);
		feebackbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UMFeedbackService.openUmengFeedbackSDK(mcontext);
			}
		});

		// qq授权
		qqbtn = (Button) findViewById(R.id.qqtn);
		cancel_qqbtn = (Button) findViewById(R.id.cancel_qqbtn);

		// Global's expires_in holds an absolute expiry in epoch milliseconds, written by
		// AuthReceiver, so it is compared with now rather than added as a duration.
		Date dt = new Date();
		Date end = new Date();

		if (global.getExpires_in().length() > 0) {
			end = new Date(Long.parseLong(global.getExpires_in()));
		}

		if (global.getAccess_token().length() > 0 && dt.before(end)) {
			qqbtn.setVisibility(View.GONE);
			cancel_qqbtn.setVisibility(View.VISIBLE);
		} else {
			qqbtn.setVisibility(View.VISIBLE);
			cancel_qqbtn.setVisibility(View.GONE);
		}

		cancel_qqbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only the token and open id are cleared. The stored expiry stays, but an empty
				// token is enough for the check above to show the login button.
				global.setAccess_token("");
				global.setQq_mOpenId("");
				qqbtn.setVisibility(View.VISIBLE);
				cancel_qqbtn.setVisibility(View.GONE);
			}
		});

		qqbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The result does not come back to this listener; it arrives as a broadcast
				// handled by AuthReceiver, which is registered just below.
				TencentOpenAPI2.logIn(getApplicationContext(), mOpenId, scope,
						iq_common.mAppid, "_self", CALLBACK, null, null);

			}

		});
		registerIntentReceivers();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only result code 2 carries a callback URL; every other result goes straight to the
		// superclass.
		if (resultCode == 2) {
			String url = data.getStringExtra("url");

			// the url carries the access token, so it is not logged
			Utility.WriteLog(TAG, "onresult");

			Uri u = Uri.parse(url);
			if (u != null) {

				String errorStr = u.getQueryParameter("error");
				AuthorizeListener listener = getAuthorizeListener();
				if (errorStr == null) {
					// The token data sits in the URL fragment as key=value pairs joined by '&'.
					// Pairs without exactly one '=' are dropped, so "a=1&b&c=2=3" keeps only a.
					String ret = u.getFragment();
					if (ret != null) {
						String[] kv = ret.split("&");
						Bundle values = new Bundle();
						for (String each : kv) {
							String[] ss = each.split("=");
							if (ss != null && ss.length == 2) {
								values.putString(ss[0], ss[1]);
							}
						}
						String moibleToken = values.getString("mobile_token");
						String userNick = values.getString("taobao_user_nick");
						Utility.WriteLog(TAG, "mobiletoken received:" + (moibleToken != null));
						global.setMobileToken(moibleToken);
						global.setTaobaousernick(userNick);
						AccessToken token = TOPUtils.convertToAccessToken(values);

						// The server time is fetched on a single worker thread, but invokeAll
						// waits for it, so this method blocks the UI thread until the call
						// returns.
						Callable<Date> task = new Callable<Date>() {
							public Date call() throws Exception {
								Date date = client.getTime();
								return date;
							}
						};
						List<Callable<Date>> tasks = new ArrayList<Callable<Date>>();
						tasks.add(task);
						ExecutorService es = Executors
								.newSingleThreadExecutor();
						try {
							List<Future<Date>> results = es.invokeAll(tasks);
							// The token's start date comes from the server clock, and
							// setButtonMenu later measures the refresh expiry from it.
							token.setStartDate(results.get(0).get());

							client.addAccessToken(token);

						} catch (Exception e) {
							// After a failure, control still falls through to the success toast
							// and onComplete below.
							listener.onAuthException(new AuthException(e));
						}
						Utility.WriteLog(TAG, "授权成功！");
						Utility.showToast(mcontext, "授权成功！");
						listener.onComplete(token);
					}
				} else {
					// An error query parameter is routed to the listener's onError, which does
					// nothing in getAuthorizeListener.
					String errorDes = u.getQueryParameter("error_description");
					AuthError error = new AuthError();
					error.setError(errorStr);
					error.setErrorDescription(errorDes);
					listener.onError(error);
				}

			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void cleanTmp() {

		// 确定按钮事件
		AlertDialog.Builder bd = new AlertDialog.Builder(this)
				.setTitle(R.string.downTitle)
				.setIcon(R.drawable.logo)
				.setMessage(R.string.downClean)
				.setPositiveButton(R.string.downYes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Cleaning runs only after the user confirms; the negative button
								// just closes the dialog.
								cleanTmpFile cl = new cleanTmpFile();
								cl.execute();
							}

						})
				.setNegativeButton(R.string.downNo,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
		bd.show();

	}

	/**
	 * onPreExecute stores the progress dialog in m_pDialog, and onPostExecute dismisses whatever
	 * that field holds when the task ends.
	 */
	public class cleanTmpFile extends AsyncTask<Boolean, Integer, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			m_pDialog.dismiss();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {

			showProcessBar(mcontext, "正在清理中....");
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// Runs off the UI thread and deletes everything under Utility.APP_DIR; the result is
			// always true.
			iq_common.delAllFile(Utility.APP_DIR);
			return true;
		}

	}

	public void showProcessBar(Context mcontext, String msg) {
		m_pDialog = new ProgressDialog(mcontext);
		m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		m_pDialog.setMessage(msg);
		m_pDialog.setIndeterminate(false);
		// The dialog is cancelable, so the user can close it before the task dismisses it.
		m_pDialog.setCancelable(true);
		m_pDialog.show();
	}

	private void setTopResultText(final String ret) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
			}
		});
	}

	private String nick;
	/**
	 * Written by the refresh call in setButtonMenu and by the listener's onComplete.
	 */
	private Long userId;
	private String mobileToken;

	@Override
	protected TopAndroidClient getTopAndroidClient() {
		return client;
	}

	@Override
	protected AuthorizeListener getAuthorizeListener() {
		return new AuthorizeListener() {

			@Override
			public void onComplete(AccessToken accessToken) {

				// Sub-account keys take priority over the main-account keys for both id and nick.
				// parseLong throws if neither id key is present.
				String id = (String) accessToken.getAdditionalInformation()
						.get("sub_taobao_user_id");
				if (id == null) {
					id = (String) accessToken.getAdditionalInformation().get(
							"taobao_user_id");
				}
				userId = Long.parseLong(id);
				nick = (String) accessToken.getAdditionalInformation().get(
						"sub_taobao_user_nick");
				if (nick == null) {
					nick = (String) accessToken.getAdditionalInformation().get(
							"taobao_user_nick");
				}
				String r2_expires = (String) accessToken
						.getAdditionalInformation().get("r2_expires_in");

				Utility.WriteLog(TAG, "r2_expires:" + r2_expires);

				mobileToken = (String) accessToken.getAdditionalInformation()
						.get("mobile_token");
				global.setMobileToken(mobileToken);
				Date start = accessToken.getStartDate();
				// r2_expires_in is in seconds; the end computed here is only logged, not stored.
				Date end = new Date(start.getTime()
						+ Long.parseLong(r2_expires) * 1000);

				// setButtonMenu reads this id to look up the client's token on its next run.
				global.setTaobaouserid(userId);
				global.setTaobaousernick(nick);

				Utility.WriteLog(TAG, "userid:" + String.valueOf(userId)
						+ ",nick:" + nick
						+ ",start:" + iq_common.fomatDateString(start)
						+ ",end:" + iq_common.fomatDateString(end));
			}

			@Override
			public void onError(AuthError e) {
			}

			@Override
			public void onAuthException(AuthException e) {
			}
		};
	}

	private void registerIntentReceivers() {
		// setMenuView runs again on every resume, so drop the previous receiver first
		if (receiver != null) {
			unregisterIntentReceivers();
		}
		receiver = new AuthReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tencent.auth.BROWSER");
		// On Android 13 and later the receiver is registered as not exported, so broadcasts from
		// other apps do not reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	private void unregisterIntentReceivers() {
		unregisterReceiver(receiver);
	}

	/**
	 * Bound to the main looper, so the button swap runs on the UI thread; only state 1 has an
	 * effect.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {

			int state = msg.getData().getInt("state");
			switch (state) {
			case 1:
				Utility.WriteLog(TAG, "qqaccess received");
				qqbtn.setVisibility(View.GONE);
				cancel_qqbtn.setVisibility(View.VISIBLE);

				break;

			default:
				break;
			}

		};
	};

	public class AuthReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// getExtras is used without a check, so the broadcast must carry extras.
			Bundle exts = intent.getExtras();
			String raw = exts.getString("raw");
			String access_token = exts.getString("access_token");
			String expires_in = exts.getString("expires_in");
			String error_ret = exts.getString("error");
			String error_des = exts.getString("error_description");
			Utility.WriteLog(TAG, String.format(
					"raw received:%b, access_token received:%b, expires_in:%s",
					raw != null, access_token != null, expires_in));

			if (access_token != null) {
				mAccessToken = access_token;
				global.setAccess_token(mAccessToken);
				// 保存到期时间
				Date dtnow = new Date();
				// expires_in arrives as seconds from now and is stored as an absolute
				// epoch-millisecond time; for example "3600" gives now + 3,600,000 ms. A missing
				// value makes parseLong throw.
				Date end = new Date(dtnow.getTime()
						+ Long.parseLong(expires_in) * 1000);
				global.setExpires_in(String.valueOf(end.getTime()));

				Message msg = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("state", 1);
				msg.setData(b);
				handler.sendMessage(msg);

				if (!isFinishing()) {
					showDialog(PROGRESS);
				}
				// 使用access_token来获取openid
				TencentOpenAPI.openid(access_token, new Callback() {

					@Override
					public void onCancel(int flag) {

					}

					@Override
					public void onSuccess(final Object obj) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								mOpenId = ((OpenId) obj).getOpenId();
								Utility.WriteLog(TAG, "openid:" + mOpenId);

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
				});
			}

			// The error extra is checked separately, so a broadcast carrying both a token and an
			// error stores the token and also shows the failure toast.
			if (error_ret != null) {
				Utility.showToast(context, "获取access token失败\n" + "错误码: "
						+ error_ret + "\n错误信息: " + error_des);
			}

		}

	}

}

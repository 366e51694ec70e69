/*
 * Signs the user into the app with a Sina Weibo account and can post a share message to Weibo.
 * onCreate reads the intent extras. When sharing with a token already stored, it runs
 * shareSinaTask directly; otherwise it starts AuthorizationAct for a result. When that result
 * arrives with a stored token, regSinaOauthTask loads the Sina profile, logs in or registers with
 * the app server, fills the Global application object and returns an integer code that
 * onPostExecute turns into a toast and a next step. Both tasks share m_pDialog, the intent-derived
 * fields and userinfo.
 */
package com.torveto.sina;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torveto.R;
import com.torveto.db.DBSina;
import com.torveto.entity.Goods;
import com.torveto.entity.TbPhoneUser;
import com.torveto.entity.UserInfo;
import com.torveto.entity.result;
import com.torveto.util.Global;
import com.umeng.analytics.MobclickAgent;
import com.weibo.net.AccessToken;
import com.weibo.net.Oauth2AccessTokenHeader;
import com.weibo.net.Utility;
import com.weibo.net.Weibo;

public class AuthorizeActivity extends Activity {
	String TAG = "AuthorizeActivity";	
	Global global;
	Authorize authorize;
	ProgressDialog m_pDialog;
	boolean processBarShow = false;	
	TbPhoneUser tb;
	int  idx = 0;
	/**
	 * True when the activity was started to post sharemsg rather than only to sign in.
	 */
	boolean share = false ;
	/**
	 * When true, a finished sign-in does not go on to start shareSinaTask.
	 */
	boolean isLogin = false;
	EditText pass_txt,userid_txt;	
	String sharemsg = "";
	String goodsid ="";
	String file = "";
	
	String  token;
	/**
	 * Set by regSinaOauthTask from the stored Sina user; the share button in setShareView checks
	 * it to choose between posting and authorizing.
	 */
	UserInfo userinfo;
	
	Context  mcontext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		Intent intent= getIntent();
		this.mcontext = this;
		// sharemsg, goodsid and file come straight from the extras and may be null if the caller
		// did not supply them.
		share =  intent.getBooleanExtra("share", false);
		isLogin = intent.getBooleanExtra("islogin", false);
		sharemsg = intent.getStringExtra("sharemsg");
		goodsid = intent.getStringExtra("goodsid");
		file = intent.getStringExtra("image");
		global = (Global) this.getApplication();	
		authorize = new Authorize(this);
		Utility.setAuthorization(new Oauth2AccessTokenHeader());
		// The token is read once here and decides whether authorization can be skipped.
		token = AuthoSharePreference.getToken(this);
		if(!share){
			setView();
		}else{
			// A share request without a message ends before any task or view is started.
			if(sharemsg == null){
				com.torveto.util.Utility.showToast(this, "error msg",Toast.LENGTH_SHORT); 
				finish();
				return;
			}
			// With a non-empty stored token the post runs at once; otherwise authorization runs
			// first and regSinaOauthTask performs the post after login.
			if(token != null && token.length() >0 ){
				new shareSinaTask().execute();
			}else{
				setView();
			}	 
			com.torveto.util.Utility.WriteLog(TAG, "share image:" + file);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
 	}	    

	@Override
	public void onPause() {		
		super.onPause();		
		// Either task's spinner is dismissed when the activity pauses.
		if(m_pDialog != null && m_pDialog.isShowing()){
			m_pDialog.dismiss();
		}
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// Only RESULT_FIRST_USER with non-null data is handled; any other result code, such as the
		// user backing out, does nothing here and leaves the activity open.
		if(resultCode == RESULT_FIRST_USER && data != null ){			
			String token1 = AuthoSharePreference.getToken(mcontext);
			String expires_in = AuthoSharePreference.getExpires(mcontext);
			String remindIn = AuthoSharePreference.getRemind(mcontext);
			String uid = AuthoSharePreference.getUid(mcontext);
			// Success is judged by the token in preferences, not by the returned intent's
			// contents.
			if(token1 != null && token1.length() >0 ){				
				 new regSinaOauthTask().execute();				
			}else{
				com.torveto.util.Utility.showToast(mcontext, getString( R.string.sinaloginfailed));
				finish();				
			}			
		}
	} 
	
	void setView(){	
		Intent webintent = new Intent(this,AuthorizationAct.class);
		// onActivityResult does not check this request code, so any result reaching it is treated
		// as coming from AuthorizationAct.
		startActivityForResult(webintent, 1 );		
	}
	
	private class regSinaOauthTask extends AsyncTask< Integer,Integer,Integer>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();			
			showProcessBar(AuthorizeActivity.this); 			
		}
		
		@Override
		protected void onPostExecute(Integer res) {	
			
			// m_pDialog was created in onPreExecute through showProcessBar.
			if(m_pDialog.isShowing()){
				m_pDialog.dismiss();
			}
			// 91 comes from a failed getSinaUserInfo call in doInBackground.
			if(res == 91 ){
				com.torveto.util.Utility.showToast(AuthorizeActivity.this, getResources().getString(R.string.sina_account_error),Toast.LENGTH_SHORT );
			}else { 
				if( res==0){
					com.torveto.util.Utility.showToast(AuthorizeActivity.this, getString( R.string.user_msg2),Toast.LENGTH_LONG);						
				}else if( res == 1  ||  res == 2 ){
					// Codes 1 and 2 clear the stored Sina data and return early, so finish is
					// never called and the activity stays open.
					DBSina     dbSina = new DBSina(AuthorizeActivity.this);
					dbSina.clear(); 					
					com.torveto.util.Utility.showToast(AuthorizeActivity.this, getString( R.string.user_error1)+res,Toast.LENGTH_LONG);
					return;
				}else if(res == 14  ){
					com.torveto.util.Utility.showToast(AuthorizeActivity.this, getString( R.string.user_error2),Toast.LENGTH_LONG);
				}else if(res == 12 || res == 13){
					com.torveto.util.Utility.showToast(AuthorizeActivity.this, getString( R.string.user_error3),Toast.LENGTH_LONG);
				}else if(res == 20){
					com.torveto.util.Utility.showToast(AuthorizeActivity.this, getString( R.string.user_msg1),Toast.LENGTH_SHORT);
				}else if(res == 21){
					com.torveto.util.Utility.showToast(AuthorizeActivity.this, getString( R.string.user_error4),Toast.LENGTH_SHORT);
				}else if(res == 22){
					com.torveto.util.Utility.showToast(AuthorizeActivity.this, getString( R.string.user_error5),Toast.LENGTH_SHORT);
				}
				
				// A second check: 99 and 9999 show an error and keep the activity open, while
				// every other code reaches the else branch, which finishes the activity. For
				// example, res 0 with isLogin false rereads the token, starts shareSinaTask or
				// setView, and then calls finish.
				if(res ==99){
					com.torveto.util.Utility.showToast(AuthorizeActivity.this, getString(R.string.user_error6),Toast.LENGTH_LONG);						
				}else if(res ==9999 ){
					com.torveto.util.Utility.showToast(AuthorizeActivity.this, getString( R.string.alert_NetWorkErr),Toast.LENGTH_LONG);
				}else{
					if( !isLogin && res != 20 ){ // 20: the login task has posted the status already
						com.torveto.util.Utility.WriteLog(TAG, "login in is good");
						token = AuthoSharePreference.getToken(mcontext);
						if(token != null && token.length() >0 ){
							com.torveto.util.Utility.WriteLog(TAG, "share in sina");
							new shareSinaTask().execute();
						}else{
							setView();
						}					}
					
					finish();
				}				
			}				 
		}
		
		@Override
		protected Integer  doInBackground(Integer... params) {
			// 9999 means network error unless a later step sets another code
			Integer  res = 9999;
			try {
				String token1 = AuthoSharePreference.getToken(mcontext);
				
				AccessToken accessToken = new AccessToken(token1,"YOUR_WEIBO_APP_SECRET");
				
				Weibo weibo = Weibo.getInstance();				
				// The Weibo singleton holds the token, so the Sina calls made through authorize
				// below act as this account.
				weibo.setAccessToken(accessToken);		
				
				if(!authorize.getSinaUserInfo()){
					return 91; 
				}
				// The Sina user name and Sina uid act as login name and credential; the reply is a
				// user id on success or a string containing "error".
				String login = TbPhoneUser.PhoneLogin(global.getSinaUserName(), AuthoSharePreference.getUid(mcontext), "sina",global.getImei(),global.getPhoneId());
				com.torveto.util.Utility.WriteLog(TAG, "login res is :" + login);
				if(login.indexOf("error") < 0 ){
					res = 0 ;
					// When sharing, the post happens right after login and its outcome becomes the
					// result: 0 gives 20, 1 or 3 gives 21, and 2 gives 22. Any other value falls
					// through, and the user details are stored as on a plain login.
					if(share){
						int shareResult = authorize.updateStatus(sharemsg,file);
						if(shareResult == 0){
							return 20 ;
						}
						if(shareResult == 1 || shareResult == 3){
							return 21 ;
						}
						if(shareResult == 2){
							return 22 ;
						}
					}
					userinfo = authorize.storedSinaUser();
					// Login succeeded, but without a stored Sina user the Global fields are left
					// unchanged and 14 is returned.
					if(userinfo == null){
						return 14 ;
					}
					global.setPhoneUserId(login);
					global.setPassword(userinfo.PassWord);
					global.setEmail(userinfo.UserName);
					global.setGetder(userinfo.gender);
					global.setImageurl(userinfo.getProfile_image_url());					
					global.setUsername(userinfo.UserName);
				}else if(login.equals("error:3")){					
					// user not registered yet: register with the sina account
					userinfo = authorize.storedSinaUser();
					// Any login reply other than "error:3" that still contains "error" skips both
					// branches and returns 9999.
					if(userinfo != null){						
						
						// This local variable shadows the global field for the rest of the block.
						Global global = (Global) getApplicationContext();
						String imei = global.getImei();;
						String sinaUserName = userinfo.getUserName();
							
						TbPhoneUser tbphoneuser  = new TbPhoneUser();
						tbphoneuser.setMobile("");
						tbphoneuser.setName(sinaUserName);
						// The Sina uid doubles as the password, matching the credential sent in
						// the login call above.
						tbphoneuser.setPassword(AuthoSharePreference.getUid(mcontext));
						tbphoneuser.setUsername(global.getSinaUserName());
						tbphoneuser.setPhoneuserid(global.getPhoneId());
						
						tbphoneuser.setAge("0");
						tbphoneuser.setMemo("sina");
						tbphoneuser.setImei(imei);
						tbphoneuser.setPhoneid(global.getPhoneId());				
						
						// Only "m" maps to "1"; every other gender value maps to "0".
						if( userinfo.gender.equals("m")){ 
							tbphoneuser.setGetder("1");
						}else{
							tbphoneuser.setGetder("0"); 
						}							
						tbphoneuser.setImageurl(userinfo.getProfile_image_url());	
						String  mes = TbPhoneUser.Register_TbPhoneUser(global.getSubWeb(),tbphoneuser);
						com.torveto.util.Utility.WriteLog(TAG, "reg user res is " + mes);
						// A reply longer than five characters that contains "error" gives 12; an
						// empty reply gives 13; any other reply is taken as the new user id.
						if(mes.length() > 5  &&  mes.indexOf("error") >= 0 ){
							return 12 ;
						}
						if( mes == null || mes.length() == 0 ){ 
							return 13 ;
						}
						global.setPhoneUserId(mes);
						global.setPassword(tbphoneuser.getPassword());
						global.setEmail(tbphoneuser.getEmail());
						global.setGetder(tbphoneuser.getGetder());
						global.setImageurl(tbphoneuser.getImageurl());
						global.setUsername(tbphoneuser.getUsername());
						res = 0;
					}else{
						res = 14 ;
					}					
				}
			} catch (Exception e) {
				// Any exception returns whatever res already holds: 9999 if it fails before login
				// succeeds, or 0 if it fails after a login or registration has set it.
				com.torveto.util.Utility.WriteLog(TAG,"regsinaoauthtask error:" + e.toString() );
			}				
			return res;
		}		
	}
	
	public void showProcessBar(Context mcontext ){	
		// Each call makes a new dialog and replaces the earlier m_pDialog reference; it can be
		// cancelled with the back key.
		m_pDialog = new ProgressDialog(mcontext); 
		if(m_pDialog.isShowing()){ 
			m_pDialog.dismiss();
		}
		m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
		m_pDialog.setMessage( this.getString(R.string.alert_loading));
		m_pDialog.setIndeterminate(false); 
		m_pDialog.setCancelable(true); 
		m_pDialog.show(); 
	}
		
	/*** 
	 * 
	 *------------------------------------------
	 * share sina 
	 * 
	 *------------------------------------------
	 */
	void    setShareView(){
		// Fills the share layout with sharemsg already in the text field; the OK button posts if
		// userinfo is loaded and otherwise starts authorization.
		setContentView(R.layout.weibo_share);
		Button mTitle_back_btn = (Button) findViewById(R.id.title_back);
		mTitle_back_btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				finish(); 
			}
		});
		ImageButton mTitle_right_btn = (ImageButton) findViewById(R.id.title_refresh);
		mTitle_right_btn.setVisibility(View.GONE);		
		TextView mTitleText = (TextView) findViewById(R.id.title_text);			
		mTitleText.setText( getString(R.string.title9));	
		userid_txt = (EditText)findViewById(R.id.editText1);
		userid_txt.setText(sharemsg);
		
		Button	 btn_ok = (Button)findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if(userinfo != null ){
					new shareSinaTask().execute();
				}else{
					setView();
				}
			}
		});
	}
	
	private class shareSinaTask extends AsyncTask< Integer,Integer,Integer>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();			
			showProcessBar(AuthorizeActivity.this); 			
		}
		
		@Override
		protected void onPostExecute(Integer res) {				 
			m_pDialog.isShowing();
			// These are updateStatus codes plus 5 from doInBackground: 1 or 3 mean failure, 2 a
			// duplicate post, 4 a time limit, and 5 that points were awarded; 0 shows no toast.
			if(res == 1 || res == 3 ){
				com.torveto.util.Utility.showToast(AuthorizeActivity.this,  getString(R.string.sina_sharefailed),Toast.LENGTH_SHORT);
			}else if( res == 2  ) {
				com.torveto.util.Utility.showToast(AuthorizeActivity.this,  getString(R.string.sina_sharesame),Toast.LENGTH_SHORT);
			}else if( res == 4  ) {
				com.torveto.util.Utility.showToast(AuthorizeActivity.this,  getString(R.string.alert_Time_tolong),Toast.LENGTH_SHORT);
			}else if( res == 5  ) {
				com.torveto.util.Utility.showToast(AuthorizeActivity.this, getString(R.string.alert_share_getpoint),Toast.LENGTH_SHORT);
			}	
			try{
				// The main thread waits 200 ms before finishing; if it is interrupted, finish is
				// skipped.
				Thread.sleep(200);
				finish();
			}catch(InterruptedException ie){
				ie.printStackTrace();
			}
		}		
		@Override
		protected Integer  doInBackground(Integer... params) {
			int res ;
			// A null or empty image path posts text only, with an empty path.
			if( file != null && file.length()> 0 ){
				res = authorize.updateStatus(sharemsg,file);
			}else{
				res = authorize.updateStatus(sharemsg,"");
			}
			if(res == 0 ){
				// After a successful post the server is asked about points for goodsid. A positive
				// numeric msg, for example "10", returns 5 instead of 0, while zero or an
				// unflagged result keeps 0.
				result  goodsResult = Goods.getGoodsShare(global.getPhoneId(), goodsid);
				if(goodsResult != null && goodsResult.flag){
					int  point = Integer.valueOf(goodsResult.msg);
					if(point>0 ){
						return 5;
					}
				}
			}			 
			return res;
		}		
	}
}

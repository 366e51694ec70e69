/*
 * Hosts a web page in a WebView and reports back to the caller which verifier or callback URL the
 * page reached. onCreate reads the launch extras and picks one of three ways to get the first URL:
 * a given URL, a buy URL fetched by goods id, or one fetched by the id in the "taobaoid" extra.
 * The fetches run on AsyncTask threads and load the result on the UI thread. The WebViewClient
 * checks every finished page: a verifier or, for request type 2, a callback URL ends the activity
 * with a result, and matching URLs also post an action code in the background. Back, close and the
 * back key all return result code 1 with an empty verifier.
 */
package com.torveto.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torveto.R;
import com.torveto.entity.Common;
import com.torveto.entity.Goods;
import com.torveto.util.Global;
import com.torveto.util.TextUtil;
import com.torveto.util.Utility;
import com.torveto.util.iq_common;
import com.torveto.widget.CusstomButton;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewActivity extends Activity {

	private static final String TAG = "WebViewActivity";
	WebView webView;	
	iq_common ic = new  iq_common();
	/**
	 * Read once per instance from the iq_common helper and passed to every countPage call for this
	 * screen.
	 */
	private String ids = ic.getIDS();
	
	public ProgressBar mprocessbar;
	public ImageButton mTtitle_refresh_btn;
	public Button mytaobao;
	/**
	 * Static, so every instance reports the same page id; onStop copies it into iq_common.prePage
	 * so the next screen's count sees this one as its previous page.
	 */
	private static String currentPage = "10";
	public TextView mTitleText;
	public String projectName = "";
	String titleText = "";
	boolean isBuy = false;
	boolean isMagazine = false;
	String shopID = "";
	String shopName = "";
	String goodsID = "";
	String taobaoid = "";
	/**
	 * Read from the "requesttype" extra, which gives 0 when the extra is absent; only the value 2
	 * enables returning a callback URL from onPageFinished.
	 */
	int requestType = 1;
	Global global;
	
	/**
	 * Result code for every verifier result; request type 2 instead returns the literal code 2
	 * with a "url" extra.
	 */
	public static final int RESULT_CODE = 1;
	Context mcontext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		webView = (WebView) findViewById(R.id.web);
		global = (Global)getApplication();
		mcontext = this;
        Intent intent= getIntent();  
        if(!intent.equals(null)){
        	 Bundle bundle = intent.getExtras();
        	 if(bundle!=null)
        	 {
        		 isBuy = bundle.getBoolean("isbuy");
        		 isMagazine = bundle.getBoolean("ismagazine");
        		 requestType = bundle.getInt("requesttype");
        		 
        		 // A given "urlStr" takes precedence over the isbuy and ismagazine flags, so only
        		 // one of the three loading paths runs.
        		 if(bundle.containsKey("urlStr") ){
        			 String urlStr = bundle.getString("urlStr") ;
        			 String mobiletoken = global.getMobileToken();
        			 
        			 // Session parameters are added only when a mobile token exists; with an empty
        			 // token the URL loads unchanged. The "&" assumes the URL already carries a
        			 // query string.
        			 if(mobiletoken.length()>0)
        				 urlStr = urlStr + "&ttid=" + iq_common.getTTID(mcontext) + "&sid=" + mobiletoken;
        			 
        			 titleText = bundle.getString("title");
        			 projectName = bundle.getString("projectname");
               	     Utility.WriteLog(TAG, "projectname" + projectName);
               	     
               	     WebSettings webSettings = webView.getSettings();
                     webSettings.setJavaScriptEnabled(true);
                     webSettings.setSupportZoom(true);
                     webView.requestFocus();
                     webView.loadUrl(urlStr);
        		 }else if(isBuy){
        			 titleText = bundle.getString("title");
        			 projectName = bundle.getString("projectname");
        			 goodsID = bundle.getString("goodsid");
        			 taobaoid = bundle.getString("taobaoid");
               	     Utility.WriteLog(TAG, "taobaoid" + taobaoid);
               	     
               	     WebSettings webSettings = webView.getSettings();
                     webSettings.setJavaScriptEnabled(true);
                     webSettings.setSupportZoom(true);
                     webView.requestFocus();
        			 // The URL is not loaded here; getBuyUrl fetches it off the UI thread and
        			 // loads it in onPostExecute, or finishes the activity if none comes back.
        			 new getBuyUrl().execute(goodsID);
        			 
        		 }else if(isMagazine){
        			 titleText = bundle.getString("title");
        			 projectName = bundle.getString("projectname");
        			 taobaoid = bundle.getString("taobaoid");
               	     Utility.WriteLog(TAG, "taobaoid" + taobaoid);
               	     
               	     WebSettings webSettings = webView.getSettings();
                     webSettings.setJavaScriptEnabled(true);
                     webSettings.setSupportZoom(true);
                     webView.requestFocus();
        			 new getBuyUrlwithTaobaoid().execute(taobaoid);
        		 }
                 
             } 
        }
		
		// Must run after the extras are read, because the title and the visibility of the mytaobao
		// button depend on projectName, titleText, isBuy and isMagazine.
		setTitleView();
		
		
		// Before 4.2 a page's script can reach any method of the bridge by reflection, so it is
		// added only where just the annotated methods are exposed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			webView.addJavascriptInterface(new JavaScriptInterface(), "Methods");
		webView.requestFocusFromTouch();
		webView.getSettings().setJavaScriptEnabled(true);
		// Every page load passes through this client: the progress bar shows on start and hides on
		// finish, and the finished URL decides whether the activity returns a result.
		webView.setWebViewClient(new WebViewClient(){
			
			@Override   
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {   
				super.onPageStarted(view, url, favicon);
				mprocessbar.setVisibility(android.view.View.VISIBLE);
				
		    }
			
			@Override
			public void onPageFinished(WebView view, String url) {  
				Utility.WriteLog(TAG, "on page finish:url," + url);
				mprocessbar.setVisibility(android.view.View.GONE);
				// Pages from this host are handed to the external browser instead of being checked
				// for a verifier.
				if(url.indexOf("download.taobaocdn.com")>-1){
					Common.openBrower(url,mcontext);
				}else{
					String ret = getVerifier(url);
					
					Utility.WriteLog(TAG, "ret," + ret);
					// A non-empty verifier ends the activity with result code 1. finish() does not
					// return, so the action check below still runs for the same URL.
					if(ret.length()>0){
						Intent intent = new Intent();
						intent.putExtra("verifier", ret);
						setResult(RESULT_CODE, intent);
						finish();
					}else{
						// Only for request type 2 does a URL starting with the callback scheme end
						// the activity, returning the full URL under "url" with result code 2.
						if(requestType == 2){
							if(getTaobaoVerifier(url).length()>0){
								Intent intent = new Intent();
								intent.putExtra("url", url);
								setResult(2, intent);
								finish();
							}
						}
							
					}
					
					int taction = getTaobaoAction(url);
					if(taction>0){
						new sumitTaobaoAction().execute(taction);
					}
				}
		        
				super.onPageFinished(view, url);  
		    }
			
		});
		
		onEventStart();
		
	}
	
	/**
	 * Maps a URL to an action code by substring, checked in order, so a URL containing both
	 * "confirm" and "my_bag" gives 2; 0 means no action is posted.
	 */
	private int getTaobaoAction(String strUrl){
		if(strUrl.indexOf("confirm")>-1)
			return 2;
		if(strUrl.indexOf("my_bag")>-1)
			return 1;
		if(strUrl.indexOf("wapcashier.alipay.com")>-1)
			return 3;
		return 0;
		
	}
	private void onEventStart() {
		
		Map<String, String> attributes = new HashMap<String, String>();
    	attributes.put("projectname", projectName);
		MobclickAgent.onKVEventBegin(this,iq_common.eventInTaobao,attributes, "oncreate");
		// The fourth-from-last argument "1" marks entry; onStop makes the matching call with "2".
		ic.countPage(mcontext,currentPage,iq_common.prePage,projectName,"1",ids);
	}
	
	@Override
	protected void onStop() {
		MobclickAgent.onKVEventEnd(this,iq_common.eventInTaobao, "onend");
		ic.countPage(mcontext,currentPage,iq_common.prePage,projectName,"2",ids);
		iq_common.prePage = currentPage;
	    super.onStop();
	}
	
	
  
    public void onResume() {  
        super.onResume();  
        MobclickAgent.onResume(this);
    }  
      
    public void onPause() {  
        super.onPause();  
        MobclickAgent.onPause(this);
    }  

	/**
	 * Returns everything after the first "&v=", for example "...?a=1&v=abc" gives "abc"; with no
	 * marker it returns "".
	 */
	public String getVerifier(String url){
		String ret = "";
		String marker = "&v=";
		// The test is > 0, so a marker at index 0 is not matched.
		if(url.indexOf(marker)>0){
			Utility.WriteLog(TAG, "url.indexOf(marker)" + url.indexOf(marker));
        	ret = url.substring(url.indexOf(marker)+3);
        }
		
		return ret;
	}
	
	public String getTaobaoVerifier(String url){
		String ret = "";
		String marker = "appcallback://";
		if(url.startsWith(marker)){
			Utility.WriteLog(TAG, "taobao url.indexOf(marker)" + url.indexOf(marker));
        	ret = url.substring(url.indexOf(marker)+2);
        }
		
		return ret;
	}
	
	public void loadurl(final WebView view,final String url){
        new Thread(){
            @Override
            public void run() {
                view.loadUrl(url);
            }
        }.start();
    }
	
	void setTitleView(){
		mprocessbar = (ProgressBar) findViewById(R.id.ProgressBar01);  
		mytaobao = (Button) findViewById(R.id.mytaobao);
		// The button stays hidden except on the buy and magazine paths, but its listener is
		// attached in every case.
		if(!isBuy && !isMagazine){
			mytaobao.setVisibility(View.INVISIBLE);
		}
		mytaobao.setOnClickListener(new   View.OnClickListener() {
          	        @Override
          	        public void onClick(View arg0) {
          	        	
          	        	String mobiletoken = global.getMobileToken();
          	        	String url;
          	        	// Uses the mobile token as sid when one exists and falls back to the
          	        	// device IMEI otherwise.
          	        	if(mobiletoken.length()>0)
          	        		url = iq_common.mytaobaourl + "&ttid=" + iq_common.getTTID(mcontext) + "&sid=" + mobiletoken;
          	        	else
          	        		url = iq_common.mytaobaourl + "&ttid=" + iq_common.getTTID(mcontext) + "&sid=" + global.getImei();
          	        	
                    	webView.loadUrl(url);
          	        }
          	 });
		
		mTitleText = (TextView) findViewById(R.id.title_text);
		// projectName wins over titleText; if both are null or empty the title keeps its layout
		// text.
		if(projectName!= null && projectName.length()>0)
			mTitleText.setText(projectName);
		else if(titleText!= null && titleText.length()>0)
			mTitleText.setText(titleText);
		mTitleText.setSelected(true); 
		Button mTitle_back_btn = (Button) findViewById(R.id.title_back);
		mTitle_back_btn.setOnClickListener(new   View.OnClickListener() {
   	        @Override
   	        public void onClick(View v) {
   	        	Intent intent = new Intent();
   	        	intent.putExtra("verifier", "");
				setResult(RESULT_CODE, intent);
   	        	finish();
   	        }
   	 	});
		// The title back and refresh buttons get listeners but are hidden; the bottom bar buttons
		// below are the visible controls.
		mTitle_back_btn.setVisibility(View.GONE);
		mTtitle_refresh_btn = (ImageButton)findViewById(R.id.title_refresh);
		mTtitle_refresh_btn.setOnClickListener(new   View.OnClickListener() {
   	        @Override
   	        public void onClick(View v) {
   	        	webView.reload();
   	        }
   	 	});
		mTtitle_refresh_btn.setVisibility(View.GONE);
		
		ImageButton closeBtn = (ImageButton)findViewById(R.id.closebtn);
		ImageButton backBtn = (ImageButton)findViewById(R.id.backbtn);
		ImageButton forwardBtn = (ImageButton)findViewById(R.id.forwardbtn);
		ImageButton refreshButton = (ImageButton)findViewById(R.id.refreshbtn);
		CusstomButton.setButtonFocusChanged(closeBtn);
		CusstomButton.setButtonFocusChanged(backBtn);
		CusstomButton.setButtonFocusChanged(forwardBtn);
		CusstomButton.setButtonFocusChanged(refreshButton);
		closeBtn.setOnClickListener(new   View.OnClickListener() {
   	        @Override
   	        public void onClick(View v) {
   	        	Intent intent = new Intent();
   	        	intent.putExtra("verifier", "");
				setResult(RESULT_CODE, intent);
   	        	finish();
   	        }
   	 	});
		backBtn.setOnClickListener(new   View.OnClickListener() {
   	        @Override
   	        public void onClick(View v) {
   	        	if(webView.canGoBack())
   	        		webView.goBack();
   	        }
   	 	});
		forwardBtn.setOnClickListener(new   View.OnClickListener() {
   	        @Override
   	        public void onClick(View v) {
   	        	if(webView.canGoForward())
   	        		webView.goForward();
   	        }
   	 	});
		refreshButton.setOnClickListener(new   View.OnClickListener() {
   	        @Override
   	        public void onClick(View v) {
   	        	webView.reload();
   	        }
   	 	});
	}
	
	/**
	 * Back always finishes with an empty verifier instead of navigating the WebView history; the
	 * bottom back button does page navigation.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {		
			Intent intent = new Intent();
        	intent.putExtra("verifier", "");
			setResult(RESULT_CODE, intent);   
			finish();
			result = false;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	

	/**
	 * Registered as "Methods" on API 17 and later. Only getHTML is annotated, so only it can be
	 * called from page script there.
	 */
	class JavaScriptInterface {

		/**
		 * Always finishes the activity with result code 1, passing the six-digit verifier found in
		 * the HTML, or "" when none is found.
		 */
		@JavascriptInterface
		public void getHTML(String html) {
			Utility.WriteLog(TAG, "html");
			String verifier = getVerifier(html);
			if (!TextUtil.isEmpty(verifier)) {
				Intent intent = new Intent();
				intent.putExtra("verifier", verifier);
				setResult(RESULT_CODE, intent);  
				finish();
			} else {
				Intent intent = new Intent();
				intent.putExtra("verifier", "");
				setResult(RESULT_CODE, intent); 
				finish();
			}
		}
		
		

		public String getVerifier(String html) {
			String ret = "";

			// Matches "v=" plus six digits anywhere in the text, for example "x v=123456 y" gives
			// "123456", "v=1234567" gives "123456", and "v=12345" gives no match, so "".
			String regEx = "v=[0-9]{6}";

			Pattern p = Pattern.compile(regEx);

			Matcher m = p.matcher(html);

			boolean result = m.find();
			if (result) {
				ret = m.group(0).substring(2);
			}

			return ret;
		}
	}
	
	 /**
	  * Fetches the buy URL for a goods id on a background thread, then adds ttid and sid (token,
	  * or IMEI if there is no token) before loading it.
	  */
	 private class getBuyUrl extends AsyncTask<String, Integer, String> {  
		    
		      @Override  
		    protected String doInBackground(String... params) {  
		    	  String goodsid = params[0];
		    	  return Goods.getGoodsBuyUrl(goodsid,global.getPhoneId());
		    	
		    }  
		    
		    @Override  
		    protected void onPostExecute(String result) {  
		    	// A null or empty URL shows an error toast and closes the screen, since nothing
		    	// else would be loaded.
		    	if(result!=null && result.length()>0){
		    		String mobiletoken = global.getMobileToken();
		    		if(mobiletoken.length()>0)
		    			result = result + "&ttid=" + iq_common.getTTID(mcontext) + "&sid=" + mobiletoken;
		    		else
		    			result = result + "&ttid=" + iq_common.getTTID(mcontext) + "&sid=" + global.getImei();
		    		
		    		Utility.WriteLog(TAG, "buy url:" + result);
		    		webView.loadUrl(result);
		    	}else{
		    		Utility.showToast(mcontext, getString(R.string.alert_getbuyurl_error));
		    		finish();
		    	}
		    	
		    }  
		}
	 
	 /**
	  * Same as getBuyUrl but looks up by the id in the "taobaoid" extra and loads the returned URL
	  * without adding session parameters.
	  */
	 private class getBuyUrlwithTaobaoid extends AsyncTask<String, Integer, String> {  
		    
		      @Override  
		    protected String doInBackground(String... params) {  
		    	  String taobaoid = params[0];
		    	  return Goods.getGoodsBuyUrlwithTaobaoid(taobaoid,global.getPhoneId());
		    	
		    }  
		    
		    @Override  
		    protected void onPostExecute(String result) {  
		    	if(result!=null && result.length()>0){
		    		
		    		Utility.WriteLog(TAG, "buy url:" + result);
		    		webView.loadUrl(result);
		    	}else{
		    		Utility.showToast(mcontext, getString(R.string.alert_getbuyurl_error));
		    		finish();
		    	}
		    	
		    }  
		}
	 
	 /**
	  * Posts the action code from getTaobaoAction together with the stored ids; the response is
	  * ignored.
	  */
	 private class sumitTaobaoAction extends AsyncTask<Integer, Integer, String> {  
		    
		      @Override  
		      protected String doInBackground(Integer... arg0) {  
		    	  
		    	  return Common.sendTaobaoAction(global.getPhoneId(),shopID ,goodsID ,arg0[0] ,taobaoid);
		    	
		       }  
		    
		      @Override  
		      protected void onPostExecute(String result) {  

		      }  
		}

}

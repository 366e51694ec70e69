/*
 * Shows the About screen with the installed version name and lets the user ask the server whether
 * a newer version exists. CheckUpdate builds a JSON request and posts it on a new thread through
 * PostData; the ResponseHandler callbacks turn the outcome into a Message for updateHandler. The
 * handler runs on the main thread, where it either offers a download dialog, says no update is
 * available, or shows an error string. Message.arg2 == 200 marks a parsed result, and arg1
 * otherwise carries a string resource id.
 */
package com.torveto.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torveto.R;
import com.torveto.entity.Common;
import com.torveto.entity.ErrorCode;
import com.torveto.entity.result;
import com.torveto.util.Global;
import com.torveto.util.PostData;
import com.torveto.util.ResponseHandler;
import com.torveto.util.ServerException;
import com.torveto.util.Utility;
import com.torveto.util.iq_common;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class aboutUs extends  Activity{
	private Context mcontext;
	private String TAG="aboutus";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mcontext = this;
		setContentView(R.layout.about_us);
		getView();
		onEventStart();
	}
	
private void onEventStart() {
		
		MobclickAgent.onEventBegin(this,iq_common.eventAboutUS, "oncreate");
	}
	
	@Override
	protected void onStop() {
		MobclickAgent.onEventEnd(this,iq_common.eventAboutUS, "onend");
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
	 * Wires the title bar and shows the version name; if the package lookup fails the version text
	 * is left as laid out.
	 */
	void getView(){
	

		Button mTitle_back_btn = (Button) findViewById(R.id.title_back);
		mTitle_back_btn.setOnClickListener(new   View.OnClickListener() {
  	        @Override
  	        public void onClick(View v) {
  	        	finish();
  	        }
  	 	});
		
		ImageButton mTtitle_refresh_btn = (ImageButton)findViewById(R.id.title_refresh);
		mTtitle_refresh_btn.setVisibility(View.GONE);
		TextView mTitleText = (TextView) findViewById(R.id.title_text);
		mTitleText.setText(getString(R.string.title7));
		
		PackageManager pm = getPackageManager();
        PackageInfo info;
		try {
			info = pm.getPackageInfo(getPackageName(), 0);
			
			TextView mVersion = (TextView) findViewById(R.id.ver);
			
			mVersion.setText(getString(R.string.msg_current_ver)+info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		
		Button checkUpdate = (Button) findViewById(R.id.update);
		checkUpdate.setOnClickListener(new   View.OnClickListener() {
  	        @Override
  	        public void onClick(View v) {
  	        	CheckUpdate();
  	        }
  	 	});
	}
	
	/**
	 * Sends the installed versionCode to the PhoneVersion endpoint; the reply is handled
	 * asynchronously by updateHandler.
	 */
	private void CheckUpdate() {
		String url = "http://" + iq_common.subweb + "/phoneserver/PhoneVersion";
		String versionName = "";
		// Fallback sent when the package lookup fails, since the catch leaves this value in place.
		int versionCode = 2;
		try {		
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);
			versionCode = packInfo.versionCode;
			versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}
		
	
		JSONObject jsonobject = new JSONObject();
		try {
			jsonobject.put("phoneversionname", "2.1");
			jsonobject.put("phonetype", 0);
			// The numeric versionCode, not the versionName, is sent under this key, as a string.
			jsonobject.put("softversionname", String.valueOf(versionCode));
			jsonobject.put("key", iq_common.getKey());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The network post runs off the main thread; results come back only through updateHandler.
		new Thread(new UpdateRequest(jsonobject.toString(), url)).start();
	}
	
	
    /**
     * Created when the activity is constructed on the main thread, so it is bound to the main
     * looper and its dialogs and toasts run on the UI thread.
     */
    private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {			
			Utility.WriteLog("xt--msg",String.valueOf(msg.arg2));
			// Only a parsed response sets arg2 to 200; errors leave it at 0 and put the message
			// resource in arg1.
			if (msg.arg2 == 200) {
				
				result res = (result) msg.getData().getParcelable(
						"RESULT");
				
				 Utility.WriteLog("json result", "res:" + res.outresult);
				 
				// An outresult of 1 means an update is offered; any other value shows the
				// no-update toast.
				if(res.outresult == 1){
					Global global = (Global)getApplicationContext();
					final String url = "http://" + global.getSubWeb() + res.url;
					
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mcontext)
							.setTitle(getString(R.string.updatetitle))
							.setOnCancelListener(new DialogInterface.OnCancelListener() {

								// Cancelling the dialog, for example with the back key, closes the
								// About screen as well; "next time" only dismisses the dialog.
								@Override
								public void onCancel(DialogInterface dialog) {
									dialog.dismiss();
									finish();
								}
					
							})
							.setMessage(getString(R.string.updatemsg))
							.setNegativeButton(getString(R.string.nexttime),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
										}
									})
							.setPositiveButton(R.string.updatenow,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											Uri updateUri = Uri.parse(url);
											Intent intent = new Intent(
													Intent.ACTION_VIEW,
													updateUri);
											startActivity(intent);
											dialog.dismiss();
											
										}
									});
					AlertDialog dialog = builder.create();
					dialog.show();
				}else{
					Utility.showToast(mcontext, getString(R.string.noupdate),
							Toast.LENGTH_SHORT);
				}
				
			}else {
				// arg1 is passed to getString, so every error path must set it to a string
				// resource id.
				Utility.showToast(mcontext, getString(msg.arg1),
						Toast.LENGTH_SHORT);
			}
			
		}
	};
	
	/**
	 * Holds the request body and URL so the post can run on its own thread.
	 */
	class UpdateRequest implements Runnable{
      	private String request;
      	private String url;
      	
      	public UpdateRequest(String request, String url) {
      		this.request = request;
      		this.url = url;
      	}        	
      	@Override
      	public void run() {
      		PostData postData = new PostData(url);
      		postData.Post(request, url, new ResponseHandler(){

      			@Override
      			public void onError(Object source, Exception e) {
      				Message msg = new Message();  
      	            // Compares the exact class, so only ServerException itself maps to the server
      	            // error; subclasses and every other exception get the network error.
      	            if (e.getClass().equals(ServerException.class)) {
							msg.arg1 = R.string.alert_ServerErr;
					}else {
						msg.arg1 = R.string.alert_NetWorkErr;
					}
      		        updateHandler.sendMessage(msg);
      			}
      			
      			@Override
      			public void onReceive(Object source, String response) {
      				
      				Utility.WriteLog(TAG, "postresponse :" + source );
      				Message msg = new Message();
      				// Replies of at most two characters are treated as error codes and mapped by
      				// ErrorCode.getError; longer replies are parsed as the update result.
      				if(response.length()<=2){
      					
      					msg.arg1 = ErrorCode.getError(response);
      				}else{
	      				result res = Common.parseToUpdate(response);
	      				Utility.WriteLog("new version?",String.valueOf(res) + "__");
	      				// Marks the message as a success so the handler reads the parcelable
	      				// "RESULT" instead of arg1.
	      				msg.arg2 = 200;
	      				Bundle data = new Bundle();
	      				data.putParcelable("RESULT", res);
	      				msg.setData(data);
      				
      				}
      				updateHandler.sendMessage(msg);
      			}      			
      		});
      				
      	}
      };

	

}

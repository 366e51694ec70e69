/*
 * Shows an editable share screen for the content passed in the intent's "bundle" extra and posts
 * it through Common.qq_AddShare. onCreate reads the extras, URL-encoding five of the text fields.
 * getView then builds the UI: it fills the editor with the decoded summary, keeps a live length
 * counter that disables sending above the limit, and shows the picture only when mPicPath names an
 * existing file. Pressing send copies the edited text back into the shared bundle and runs the
 * upload task, which posts in the background, reports the outcome and closes the screen.
 */
package com.torveto.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torveto.R;
import com.torveto.entity.Common;
import com.torveto.util.Global;
import com.torveto.util.Utility;
import com.torveto.util.iq_common;
import com.tencent.tauth.TencentOpenAPI2;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONObject;

public class shareQQ extends tencentBase implements View.OnClickListener {
	String TAG = "setting";
	String title="";
	String url="";
	/**
	 * summary is the only encoded field read again here: getView decodes it to seed the editor.
	 */
	String comment="";
	String summary="";
	String images="";
	String type="";
	String mPicPath = "";
	
	/**
	 * The bundle is also what the upload sends, so changes made here to "summary" and "images"
	 * change the post.
	 */
	Bundle parameter;
	RelativeLayout progressLayout;
	
	
	private Button mSend;
	private EditText mEdit;
	private TextView mTextNum;
	private FrameLayout mPiclayout;
	/**
	 * Measured in the units of calculateWeiboLength, where a printable ASCII character counts
	 * half.
	 */
	public final static int WEIBO_MAX_LENGTH = 500;
	
	private TextView dialog_title;
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		parameter = this.getIntent().getBundleExtra("bundle");
		// If the bundle or any of these keys is missing, the exception lands in the catch, which
		// finishes the activity.
		try
		{
			title = URLEncoder.encode(parameter.getString("title"),"utf-8");
			url = URLEncoder.encode(parameter.getString("url"),"utf-8");
			comment = URLEncoder.encode(parameter.getString("comment"),"utf-8");
			summary = URLEncoder.encode(parameter.getString("summary"),"utf-8");
			images = URLEncoder.encode(parameter.getString("images"),"utf-8");
			type = parameter.getString("type");
			
			mPicPath = parameter.getString("mPicPath");
		}
		catch(Exception ex)
		{
			finish();
		}
		
		// The application object must be a Global. Its access token and open id are used for
		// sending.
		global=(Global) getApplicationContext();
		mcontext = this;
		
		
		getView();
	}
	

	
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	 void getView() {
		setContentView(R.layout.share_mblog_view);
		
		progressLayout = (RelativeLayout)findViewById(R.id.progress);
		
		dialog_title = (TextView) findViewById(R.id.dialog_title);
		dialog_title.setText(getString(R.string.share_dialog_title2));
		
		Button btnClose = (Button) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(this);
		
		mSend = (Button)findViewById(R.id.btnSend);
		mSend.setOnClickListener(this);
		
		LinearLayout mTextNumLayout = (LinearLayout)findViewById(R.id.ll_text_limit_unit);
		mTextNumLayout.setOnClickListener(this);
		mTextNum = (TextView)findViewById(R.id.tv_text_limit);
		
		ImageView mDelPic = (ImageView)findViewById(R.id.ivDelPic);
		mDelPic.setOnClickListener(this);
		//增加内容编辑框的改变事件
		mEdit = (EditText)findViewById(R.id.etEdit);
		
		mEdit.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try{
					// For example, 10 ASCII characters plus 2 other characters give 5 + 2 = 7, so
					// the counter shows 493 in gray. At 501 units it shows 1 in red and send is
					// disabled.
					long len = calculateWeiboLength(s);
					if(len <= WEIBO_MAX_LENGTH ){
						len = WEIBO_MAX_LENGTH - len;
						mTextNum.setTextColor(getResources().getColor(R.color.text_num_gray));
						if(!mSend.isEnabled()) mSend.setEnabled(true);
					}else{
						len = len - WEIBO_MAX_LENGTH ;
						mTextNum.setTextColor(Color.RED);
						if(mSend.isEnabled()) mSend.setEnabled(false);
					}
					mTextNum.setText(String.valueOf(len));					
				}catch(Exception ex){
					Utility.WriteLog(TAG, "er:"+ex.toString());
				}
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			public void afterTextChanged(Editable s) {
			}
			
			//计算分享微博内容的长度：ASCII字符算半个，其他字符算一个
			public long calculateWeiboLength(CharSequence c) {
				
				// Codes 1 to 126 count as half; char 0, 127 and above count as full. Math.round
				// rounds halves up, so 3 ASCII characters give 1.5 and then 2.
				double len = 0;
				for (int i = 0; i < c.length(); i++) {
					int temp = c.charAt(i);
					if (temp > 0 && temp < 127) {
						len += 0.5;
					} else {
						len++;
					}
				}
				return Math.round(len);
			}
		});
		try
		{
			// Decoding reverses the encoding done in onCreate. setText also fires the watcher,
			// which sets the counter's first value.
			mEdit.setText(URLDecoder.decode(summary,"utf-8"));
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	
		mPiclayout = (FrameLayout)findViewById(R.id.flPic);
		// The picture area stays visible only for a non-empty path to an existing file; decodeFile
		// returns null for data it cannot decode, which leaves the image view empty.
		if(TextUtils.isEmpty(mPicPath)){
			mPiclayout.setVisibility(View.GONE);
		}else{
			mPiclayout.setVisibility(View.VISIBLE);
			File file = new File(mPicPath);
			if(file.exists()){
				Bitmap addbmp = BitmapFactory.decodeFile(mPicPath);
				ImageView mAddImage = (ImageView)findViewById(R.id.ivImage);
				mAddImage.setImageBitmap(addbmp);
			}else{
				mPiclayout.setVisibility(View.GONE);
			}
		}
		
		
	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnClose:
			finish();
			break;
		case R.id.btnSend:
			// Sending needs a non-empty access token. The edited text replaces "summary" in the
			// bundle as plain, unencoded text before the task reads the bundle.
			if(!TextUtils.isEmpty(global.getAccess_token())){
				parameter.putString("summary", mEdit.getText().toString());
				new upload().execute();
			}
			else
			{
				Toast.makeText(this,getString(R.string.please_login),Toast.LENGTH_LONG).show();
			}
			break;
		// Tapping the counter asks for confirmation and then clears the editor.
		case R.id.ll_text_limit_unit:
			Dialog dDialog = new AlertDialog.Builder(shareQQ.this)
			.setTitle(R.string.attention)
			.setMessage(R.string.delete_all)
			.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
				@SuppressWarnings("deprecation")
				public void onClick(DialogInterface dialog, int which) {
					mEdit.setText("");
				}
			}).setNegativeButton(R.string.cancel, null).create();
			dDialog.show();
			break;
		case R.id.ivDelPic:
			Dialog picDialog = new AlertDialog.Builder(shareQQ.this)
			.setTitle(R.string.attention)
			.setMessage(R.string.del_pic)
			.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
				@SuppressWarnings("deprecation")
				public void onClick(DialogInterface dialog, int which) {
					// Deleting hides the picture area and drops the picture from the share.
					mPiclayout.setVisibility(View.GONE);	
					parameter.putString("images", "");
				}
			}).setNegativeButton(R.string.cancel, null).create();
			
			picDialog.show();
			break;
		default:
			break;
		}
	}
	


	
	
	 /**
	  * Posts the bundle off the UI thread. The returned string is the raw reply, and an empty
	  * string means the call threw.
	  */
	 class upload extends AsyncTask<String, Integer, String> {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				progressLayout.setVisibility(View.GONE);
				try
				{
						// A non-empty reply is parsed as JSON with a "ret" field. "0" shows
						// success, the four listed codes ask the user to log in and start the
						// login flow, and any other value shows no message.
						if(result!=null && result.length()>0)
						{
							JSONObject jsonObject = new JSONObject(result);
							String ret = jsonObject.getString("ret");
							if(ret.equals("0"))
							{
								Toast.makeText(shareQQ.this, R.string.send_sucess,Toast.LENGTH_LONG).show();
							}
							else if(ret.equals("100014") || ret.equals("100007") || ret.equals("100015") || ret.equals("100016")){
								Toast.makeText(shareQQ.this,R.string.please_login,Toast.LENGTH_LONG).show();
								TencentOpenAPI2.logIn(getApplicationContext(),mOpenId,scope,iq_common.mAppid, "_self", "auth://tauth.qq.com/", null, null);
								registerIntentReceivers();
							}
							
						}
						else
						{
							// An empty reply comes from an exception in doInBackground.
							Toast.makeText(shareQQ.this,String.format(getString(R.string.send_failed)),Toast.LENGTH_LONG).show();
						}	
					
				}
				catch(Exception ex)
				{
					// This also covers a reply that is not JSON or has no "ret" field.
					Utility.WriteLog(TAG,"error:" + ex);
					Toast.makeText(shareQQ.this,String.format(getString(R.string.send_failed)),Toast.LENGTH_LONG).show();
				}
				// The screen closes after every outcome, including right after starting the login
				// flow.
				finish();
			}

			@Override
			protected void onPreExecute() {
				Toast.makeText(mcontext, mcontext.getString(R.string.alert_loading),Toast.LENGTH_LONG).show();
				progressLayout.setVisibility(View.VISIBLE);
				super.onPreExecute();
			}


			@Override
			protected String doInBackground(String... params) {
				String response = "";
				try
				{
					// The whole bundle is sent, together with the app id and the token and open id
					// held by Global.
					response =Common.qq_AddShare(shareQQ.this.parameter,iq_common.mAppid,global.getAccess_token(),global.getQq_mOpenId());
				}
				catch(Exception ex)
				{
					try
					{

						Utility.WriteLog(TAG,"error:" + ex.toString());
					}
					catch(Exception v)
					{
						Log.v("shareactivity","ex:"+v.toString());
					}
					// An empty result makes onPostExecute show the failure.
					response ="";
				}
				
				return response;
			}
	 }

}

/*
 * Runs a POST on the pool from ThreadPoolFactory and reports the outcome to a LoaderCallback
 * through a Handler. The Handler is built inside loadData with the no-argument constructor, so it
 * binds to the calling thread's Looper. That thread must therefore have a Looper, and it is where
 * Loaded runs.
 */
package com.torveto.entity;

import android.os.Handler;
import android.os.Message;

import com.torveto.R;
import com.torveto.util.PostData;
import com.torveto.util.ResponseHandler;
import com.torveto.util.ServerException;
import com.torveto.util.ThreadPoolFactory;
import com.torveto.util.Utility;

public class LoaderList {
	
	private String TAG = "loaderlist";
	public String loadData(final String reqJson,final String requestUrl,final LoaderCallback callback){

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				callback.Loaded(msg);
			}
		};
		
		ThreadPoolFactory.getInstance().execute(new Runnable() {
			public void run() {
				PostData postData = new PostData();
				postData.Post(reqJson, requestUrl, new ResponseHandler() {	
					@Override
					public void onError(Object source, Exception e) {
						Message msg = new Message(); 
						// Exact class comparison, so subclasses of ServerException are reported as
						// network errors.
						if (e.getClass().equals(ServerException.class)){
							msg.arg1 = R.string.alert_ServerErr;
						}
						else{
							msg.arg1 = R.string.alert_NetWorkErr;
						}
						handler.sendMessage(msg);
					}
					@Override
					public void onReceive(Object source, String response) {
						Message msg = new Message(); 
						// Replies of two characters or fewer are mapped by ErrorCode.getError into
						// arg1 and leave arg2 at 0; success is recognised by arg2 being 200.
						if (response.length() <= 2){
							msg.arg1 = ErrorCode.getError(response);
							handler.sendMessage(msg);
						}
						else{
							msg.arg2 = 200;
							msg.obj = response;
							Utility.WriteLog(TAG, "loaderlist response string is :"+response);
							handler.sendMessage(msg);
						}
					}
				});
			}			
		});		
		// Always null; the data arrives only through the callback.
		return null;
	}
	
	public static interface LoaderCallback{
		public void Loaded(Message msg);
	}
}

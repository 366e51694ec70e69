/*
 * Shows a popup with a shop's name, description and picture over a given parent view, filling in
 * the details asynchronously. showWindow builds the popup from the shopinfo layout, shows it at
 * once with the name, then starts getShopInfoTask with the shop ID. The task fetches a BranchInfo
 * off the UI thread and, back on the UI thread, fills the description, wires the shop button to
 * open the branch's web page, and starts the image load. The loaded bitmap is kept in a field
 * shared with the close button, which recycles it after dismissing the popup. The task writes into
 * the views showWindow finds, so showWindow must run first.
 */
package com.torveto.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torveto.R;
import com.torveto.activity.WebViewActivity;
import com.torveto.entity.BranchInfo;
import com.torveto.util.AsyncImageLoader;
import com.torveto.util.Utility;
import com.torveto.util.imageSize;
import com.torveto.util.iq_common;

public class shopInfo { 
	Button shopBtn,closebtn;
	TextView shopname,detail;
	ImageView shopimage;
	ProgressBar listprogressbar;
	PopupWindow popupWindow;
	View view;
	Activity activity;
	String _shopName = "";
	private String TAG = "shopInfo";
	Bitmap imagebitmap;
	 public shopInfo(Activity act){
	 this.activity =act;
	} 
    /**
     * Each call inflates a fresh view and popup and overwrites the view fields, so a running task
     * writes into the latest popup's views. The popup is returned so the caller can dismiss it.
     */
    public PopupWindow showWindow(View parent,String shopID,String shopName) {  
    	_shopName = shopName;
        WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);  
        LayoutInflater inflater = (LayoutInflater)activity  
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        view = inflater.inflate(R.layout.shopinfo, null); 
        shopBtn = (Button)view.findViewById(R.id.shopbtn);
        closebtn =  (Button)view.findViewById(R.id.close);
        shopname = (TextView)view.findViewById(R.id.shopname);
        detail = (TextView)view.findViewById(R.id.detail);
        shopimage = (ImageView)view.findViewById(R.id.shopimage);
        listprogressbar = (ProgressBar)view.findViewById(R.id.listprogressbar);
        int screenWith = windowManager.getDefaultDisplay().getWidth();  
        int screenHight = windowManager.getDefaultDisplay().getHeight();  
        shopname.setText(shopName);
        // The popup is 50 pixels narrower and 150 pixels shorter than the display; a 720x1280
        // display gives 670x1130.
        popupWindow = new PopupWindow(view, screenWith-50, screenHight-150); 
        RelativeLayout.LayoutParams lp= (RelativeLayout.LayoutParams) closebtn.getLayoutParams();
        lp.bottomMargin = 10;
        lp.rightMargin = 10;
        closebtn.setLayoutParams(lp);
        closebtn.setOnClickListener(new View.OnClickListener(){
			 @Override
			public void onClick(View v) {   
				 popupWindow.dismiss();
				 // The bitmap is recycled only after dismissing and only if not already recycled,
				 // because a recycled bitmap cannot be drawn or recycled again.
				 if(imagebitmap!=null&&!imagebitmap.isRecycled())
				 {
					 imagebitmap.recycle(); 
				 }
				
			 }
		});
        popupWindow.setFocusable(true);  
        popupWindow.setOutsideTouchable(true);  
        popupWindow.setBackgroundDrawable(new BitmapDrawable());//注意这里如果不设置，上面的setOutsideTouchable(true);会失效  
        popupWindow.showAtLocation(parent,Gravity.TOP, 10, 100);  
        // The task starts after the popup is showing, so the progress bar made visible in
        // onPreExecute is on screen while the branch info loads.
        new getShopInfoTask().execute(shopID);
        return popupWindow;  
	} 
    private class getShopInfoTask extends AsyncTask<String,Integer,BranchInfo>{

		protected BranchInfo doInBackground(String... str) {
			String shopId = str[0];
			BranchInfo ret = BranchInfo.GetBranchInfo(shopId);			  
			return ret;
		}
		
		protected void onPostExecute(BranchInfo result) {
			detail.setText(result.taobaobrief);
			// The URL is copied to a final local so the click listener keeps this result's URL.
			final String  taobaourl = result.taobaourl;
			shopBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(activity,WebViewActivity.class);
					intent.putExtra("urlStr", taobaourl);
					intent.putExtra("projectname", _shopName);
					activity.startActivity(intent);
				}
			});
			AsyncImageLoader imageLoader = new AsyncImageLoader(); 
   			imageLoader.loadDrawable(result.taobaoimage, 
						shopimage, activity, iq_common.imgSubweb,imageSize.getSize2(),
						new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Bitmap imageDrawable,
									String imageUrl,ImageView image) {
								// A null or recycled bitmap is only logged, and the progress bar
								// stays visible.
								if (imageDrawable != null&&!imageDrawable.isRecycled()) {
									// The bitmap is kept so the close button can recycle it.
									imagebitmap = imageDrawable;
									image.setImageBitmap(imagebitmap);
									listprogressbar.setVisibility(View.GONE);
								}
								else { 
									Utility.WriteLog(TAG, "error get a recyle bitmap");
								}
							}
						},false,false);
		}
		protected void onPreExecute() {
			listprogressbar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
    }
}

/*
 * Mirrors a web view's load progress on the activity's progress bar with id pb. The bar is shown
 * while progress is below 100, and at 100 it is animated and then hidden. Page titles are ignored.
 */
package com.torveto.widget;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.torveto.R;

public class MyWebChromeClient extends WebChromeClient {
	private Activity activity;
	private ProgressBar pb;
	Animation animation;
	
	public MyWebChromeClient(Activity activity)
	{
		this.activity=activity;
	}
	@Override
	public void onProgressChanged(WebView view, int newProgress) { 
		// Looked up on every callback; the activity must contain a view with this id, or the next
		// line has no bar to use.
		pb=(ProgressBar)activity.findViewById(R.id.pb);
		pb.setMax(100);
		if (newProgress < 100) {    
              if (pb.getVisibility() != View.VISIBLE){
            	  pb.setVisibility(View.VISIBLE);
              }
              pb.setProgress(newProgress);//拖动进度条的变化
          } else {    
              pb.setProgress(100);
              animation = AnimationUtils.loadAnimation(activity, R.anim.webpb_anim);
              pb.startAnimation(animation);
              // Set invisible right after the fade animation starts, not when the animation ends.
              pb.setVisibility(View.INVISIBLE);
              
          }    
		super.onProgressChanged(view, newProgress);
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		
	}
}

/*
 * Binds Branch entries to shop rows showing the branch name, address and detail. Each position's
 * row is built once and cached in viewMap. isPic is set to false inside getView, so each row hides
 * its image region and gives the text region the qp_bg3 background.
 */
package com.torveto.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torveto.R;
import com.torveto.entity.Branch;
import com.torveto.util.AsyncImageLoader;
import com.torveto.util.AsyncImageLoader.ImageCallback;
import com.torveto.util.imageSize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopListAdapter extends ArrayAdapter<Branch> {
	
	/**
	 * Sub-site for the image loader. size is appended to each branch image URL.
	 */
	private String subweb;
	private AsyncImageLoader imageLoader=new AsyncImageLoader(); 
	Activity activity;
	private Map<Integer, View> viewMap = new HashMap<Integer, View>();
	String size;
	public ShopListAdapter(Activity activity,List<Branch> branchList,
			String subWeb,String size){
		super(activity, 0, branchList);
		this.subweb=subWeb;
		this.activity=activity;
		this.size=size;

	}
	 
	 
	 @Override
	public View getView(int position, View convertView, ViewGroup parent) {
	 // The cached row is returned when present, so convertView is ignored and text set on the
	 // first build is never refreshed.
	 View rowView = viewMap.get(position); 		  
    	 if (rowView == null) {
    		 LayoutInflater inflater =  ((Activity) getContext()).getLayoutInflater();		 
    			 rowView= inflater.inflate(R.layout.shop_list, null);
    			 final LinearLayout linearlayout=(LinearLayout)rowView.findViewById(R.id.textregion);
    			 final RelativeLayout relativelayout=(RelativeLayout)rowView.findViewById(R.id.imageregion);
    			 final Branch branch=getItem(position);	        			
        	 
	    			TextView titleView=(TextView)rowView.findViewById(R.id.title); 
	    				titleView.setText(branch.branchname);
	    				
	    			TextView addressView=(TextView)rowView.findViewById(R.id.address); 
	    				addressView.setText(branch.address);
	    				
	    			TextView infoView=(TextView)rowView.findViewById(R.id.info); 
	    				infoView.setText(branch.shopdetail);
	    				final ProgressBar pr=(ProgressBar)rowView.findViewById(R.id.listprogressbar);
	    			  final ImageView imageView= (ImageView)rowView.findViewById(R.id.img);
		        				// The URL is imageurl followed directly by size with no separator;
		        				// branch.imageurl and size are concatenated as they are.
		        				String url=branch.imageurl+size;
		        				
		        				// isPic is fixed to false here, so every row takes the else
		        				// branch.
		        				boolean isPic=false;
								
		        				if(isPic){
		        					relativelayout.setVisibility(View.VISIBLE);
		        					linearlayout.setBackgroundResource(R.drawable.qp_bg);
		        					imageLoader.loadDrawable(url.trim(), imageView,activity,subweb,imageSize.getSize1(),
			        						new ImageCallback() {
			        		        public void imageLoaded(Bitmap imageDrawable, String imageUrl,
			        		                ImageView image) {
			        		           image.setImageBitmap(imageDrawable);
			        		           pr.setVisibility(View.GONE);
			        		    }
			        		  }, false,false);
		        				}else{
		        					// With the image region hidden, the text fills the row on the
		        					// qp_bg3 background.
		        					relativelayout.setVisibility(View.GONE);
		        					linearlayout.setBackgroundResource(R.drawable.qp_bg3);
		        				}
		        					
		        					
			    				
			    			viewMap.put(position, rowView);

    	 }
    	 return rowView;
	  }
	 
	
}

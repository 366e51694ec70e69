/*
 * Shows promotion pictures for branches. Each position's cell is built once and cached in viewMap.
 * Brand pictures (_imageWebType 0) load through the common sub-site at size 7. Branch pictures (1)
 * load with an empty sub-site and size. _isReload is passed to the loader for every cell.
 * RecycleBitmap recycles bitmaps found in bitmapCache and then drops the cached cells.
 */
package com.torveto.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.torveto.R;
import com.torveto.entity.Branch_Promotion;
import com.torveto.util.AsyncImageLoader;
import com.torveto.util.AsyncImageLoader.ImageCallback;
import com.torveto.util.imageSize;
import com.torveto.util.iq_common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class branchImageAdapter extends ArrayAdapter<Branch_Promotion> {
	private Map<Integer, View> viewMap = new HashMap<Integer, View>();
	private Context mcontext;		 
	private Map<Integer,Bitmap> bitmapCache=new HashMap<Integer,Bitmap>();
	private int  _imageWebType=0;//1:分店图片，0品牌图片
	/**
	 * Passed as the loader's last argument for every cell.
	 */
	private boolean _isReload=false;
	
	public branchImageAdapter(Context context,
            int textViewResourceId, 
            ArrayList<Branch_Promotion> items,
            int imageWebtype,boolean isReload)
	{
		super(context, textViewResourceId, items);
		this.mcontext=context;
		_imageWebType=imageWebtype;
		_isReload=isReload;
		
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){		
		// The inflater is fetched before the cache check, and getContext must return an Activity
		// for the cast to succeed.
		final View rowView = viewMap.get(position);
		LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();	
			
		if (rowView == null) {			     
			final Branch_Promotion item = getItem(position);
		 	final View row = inflater.inflate(R.layout.branch_imagelayout, null); 
		 	
		 	  ImageView image = (ImageView) row.findViewById(R.id.image);
		 	 final  ProgressBar pr=(ProgressBar)row.findViewById(R.id.ProgressBar01);
			  AsyncImageLoader imageLoader=new AsyncImageLoader();
			  String subweb=iq_common.subweb;
			  String size=imageSize.getSize7();
			  if(_imageWebType==1){//分店的图片
				  // Branch pictures clear both values; brand pictures keep the common sub-site and
				  // size 7.
				  subweb="";
				  size="";
			  }
		   imageLoader.loadDrawable(item.imageurl, image,mcontext,subweb,size,
						new ImageCallback() {
					  public void imageLoaded(Bitmap imageDrawable, String imageUrl,ImageView image){    			
			        		 // imageDrawable must be non-null here. The spinner is hidden whether
			        		 // or not the bitmap was set.
			        		 if(!imageDrawable.isRecycled()){
			        			 image.setImageBitmap(imageDrawable);				        			   
							   }		        		
			        		 pr.setVisibility(View.GONE);
						 
		    }
		  }, false,_isReload);
  			viewMap.put(position, row);
  			return row;
		}
		         return rowView;
		
	}
	
	public void RecycleBitmap(){
		// Looks up keys 0 through size minus one only. For example, with entries under 0 and 5,
		// size is 2, so keys 0 and 1 are checked and 5 is not.
		for(int i=0;i<bitmapCache.size();i++){
			Bitmap b=bitmapCache.get(i);
			if(b!=null&&!b.isRecycled()){
				b.recycle();
			}
		}
		// With the cells cleared, the next getView for each position rebuilds the cell and loads
		// its picture again.
		viewMap.clear();	
	}
}

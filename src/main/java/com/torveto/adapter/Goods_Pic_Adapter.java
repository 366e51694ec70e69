/*
 * Shows goods pictures as grid cells. Each position's cell is built once and kept in viewMap, so
 * later calls return the same view without loading again. A progress bar stays in the cell until
 * the shared loader delivers a usable bitmap, which then replaces it.
 */
package com.torveto.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.torveto.R;
import com.torveto.entity.goodsImageList;
import com.torveto.util.AsyncImageLoader;
import com.torveto.util.AsyncImageLoader.ImageCallback;
import com.torveto.util.imageSize;
import com.torveto.util.iq_common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Goods_Pic_Adapter extends ArrayAdapter<goodsImageList> {
	
	/**
	 * One loader shared by every cell of this adapter.
	 */
	private AsyncImageLoader imageLoader=new AsyncImageLoader(); 
	Activity activity;
	/**
	 * Cells keyed by position. Entries are never removed, so convertView is ignored and each cell
	 * is built once for the life of the adapter.
	 */
	private Map<Integer, View> viewMap = new HashMap<Integer, View>();
	
	public Goods_Pic_Adapter(Activity activity,List<goodsImageList> List) {
		super(activity, 0, List);
		this.activity=activity;
		
	
	}
	
	 
	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
	         final  View rowView = viewMap.get(position); 		  
	    	 if (rowView == null) {
	   
	    		 final LayoutInflater inflater =  ((Activity) getContext()).getLayoutInflater();	
	    			
	    		 final  View row= inflater.inflate(R.layout.goods_pic_cell_view, null); 

	        			 goodsImageList goods=getItem(position);
		        			
	        				ImageView imageView= (ImageView)row.findViewById(R.id.image);
	        				final ProgressBar pr=(ProgressBar)row.findViewById(R.id.listprogressbar);
	        				// ImageUrl must be non-null, since it is trimmed before loading.
	        				String url=goods.ImageUrl;
	        				imageLoader.loadDrawable(url.trim(), imageView,activity,iq_common.imgSubweb,imageSize.getSize7(),
	        						new ImageCallback() {
	        		        public void imageLoaded(Bitmap imageDrawable, String imageUrl,ImageView image) {    			
	        		           // A null or recycled result leaves the progress bar spinning.
	        		           if(imageDrawable!=null&&!imageDrawable.isRecycled()){
	        		        	   image.setImageBitmap(imageDrawable);
	        		        	   pr.setVisibility(View.GONE);
	        		        	   }
	        		    }
	        		  }, true,false);        			
		    		        			        			
		    			viewMap.put(position, row);
		    			return row;
			       
	    	 }
	    	 return rowView;
		  }
}

/*
 * Binds Goods to list rows with a title and an optional picture. Each position's row is built once
 * and cached in viewMap. The title is the goods name or the shop name, chosen by isShowGoodsName.
 * The picture URL is taken from the company, advertising or goods image. The picture is loaded
 * only when the "isPic" preference is on; it is read from shared preferences whenever a new row is
 * built.
 */
package com.torveto.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.torveto.entity.Goods;
import com.torveto.util.AsyncImageLoader;
import com.torveto.util.AsyncImageLoader.ImageCallback;
import com.torveto.util.imageSize;
import com.torveto.util.iq_common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageAndTextListAdapter extends ArrayAdapter<Goods> {
	
	/**
	 * Sub-site passed straight to the loader for every row, together with size.
	 */
	private String subweb;
	private AsyncImageLoader imageLoader=new AsyncImageLoader(); 
	Activity activity;
	private Map<Integer, View> viewMap = new HashMap<Integer, View>();
	/**
	 * Hot lists skip the company picture and take the advertising picture first.
	 */
	private boolean isHotList=false;
	
	
	
	private boolean isShowGoodsName=false;
	
	public ImageAndTextListAdapter(Activity activity,List<Goods> goodsList,
			String subWeb,boolean ishotlist,String size,boolean isshowGoodsname) {
		super(activity, 0, goodsList);
		this.subweb=subWeb;
		this.activity=activity;
		this.isHotList=ishotlist;		
		this.size=size;
		this.isShowGoodsName=isshowGoodsname;
	}
	
	private String size;
	/**
	 * Works like the six-argument form but leaves isShowGoodsName false, so titles show the shop
	 * name.
	 */
	public ImageAndTextListAdapter(Activity activity,List<Goods> goodsList,
			String subWeb,boolean ishotlist,String size) {
		super(activity, 0, goodsList);
		this.subweb=subWeb;
		this.activity=activity;
		this.isHotList=ishotlist;
		this.size=size;
	}
	
	
	 
	 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	 
		 // A cached row is returned unchanged, so preference or data changes reach only rows not
		 // built yet.
		 final View rowView = viewMap.get(position); 		  
	    	 if (rowView == null) {
	    		 final  LayoutInflater inflater =  ((Activity) getContext()).getLayoutInflater();		 
	    			 final  View row= inflater.inflate(R.layout.newvlist, null);
	    			 final  Goods goods=getItem(position);
	        			 final LinearLayout linearlayout=(LinearLayout)row.findViewById(R.id.textregion);
	        			 final RelativeLayout relativelayout=(RelativeLayout)row.findViewById(R.id.imageregion);
	        				final TextView titleView=(TextView)row.findViewById(R.id.title); 
	        				final ImageView imageView= (ImageView)row.findViewById(R.id.img);
	        				final ProgressBar pr=(ProgressBar)row.findViewById(R.id.listprogressbar);	        				
	        				// The title is the goods name when asked for, else the shop's name (its company picture leads).
	        				titleView.setText(isShowGoodsName?goods.goodsname:goods.shopName);
	        				// Example for a non-hot list: CompanyImage "a" gives "a" plus
	        				// getSize2(); an empty CompanyImage with AdvertisingImage "b" gives
	        				// "b"; if both are empty, imageurl is used. Only the company picture
	        				// gets a size suffix.
	        				String url=null;
	        				if(!isHotList){
	        					if(goods.CompanyImage!=null&&goods.CompanyImage.length()>0){
	        						url=goods.CompanyImage+imageSize.getSize2();
	        					}else if(goods.AdvertisingImage!=null&&goods.AdvertisingImage.length()>0){
	        						url=goods.AdvertisingImage;
	        					}else{
	        						url=goods.imageurl;
	        						
	        					}
	        				}else{
	        					if(goods.AdvertisingImage!=null&&goods.AdvertisingImage.length()>0){
	        						url=goods.AdvertisingImage;
	        					
	        					}else{
	        						url=goods.imageurl;
	        					}
	        				}
	        				
	        				
	        				// isPic defaults to true when the key was never saved.
	        				SharedPreferences settings=activity.getSharedPreferences(iq_common.BroastServiceName,Context.MODE_PRIVATE);
	        				boolean isPic=settings.getBoolean("isPic", true);		
	        					
	        				// With pictures on, the image region shows and the text region gets
	        				// qp_bg. With pictures off, the image region is hidden and the text
	        				// region gets qp_bg3.
	        				if(isPic){
	        					relativelayout.setVisibility(View.VISIBLE);
	        					linearlayout.setBackgroundResource(R.drawable.qp_bg);
	       
	        					// The URL is trimmed, so the chosen source must be non-null when
	        					// pictures are on.
	        					imageLoader.loadDrawable(url.trim(), imageView,activity,subweb,size,
		        						new ImageCallback() {
		        		        public void imageLoaded(Bitmap imageDrawable, String imageUrl,ImageView image) 
		        		        {   
		        		           // The bitmap is set as delivered, with no null or recycled
		        		           // check, and then the spinner is hidden.
		        		           image.setImageBitmap(imageDrawable);
		        		           pr.setVisibility(View.GONE);
		        		    }
		        		  }, false,false);
	        				}else{
	        					relativelayout.setVisibility(View.GONE);
	        					linearlayout.setBackgroundResource(R.drawable.qp_bg3);
	        				}
	        					
	        					
		    				
		    			viewMap.put(position, row);
		    			return row;
	    	 }
	    	 return rowView;
		  }
	
	
}

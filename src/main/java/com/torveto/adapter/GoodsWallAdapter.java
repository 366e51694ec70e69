/*
 * Binds Goods items to waterfall grid cells and fills each cell's promotion label, price texts and
 * picture. Each call inflates a new cell and sizes its image to the itemWidth and itemHeight given
 * at construction. Decoded pictures are kept in bmCache by list position. A cached bitmap that is
 * not recycled is set directly; otherwise AsyncImageLoader fetches the picture and its callback
 * stores it for later calls. releaseAll recycles the cached bitmaps and empties both maps.
 */
package com.torveto.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torveto.R;
import com.torveto.entity.Goods;
import com.torveto.util.AsyncImageLoader;
import com.torveto.util.AsyncImageLoader.ImageCallback;
import com.torveto.util.Global;
import com.torveto.util.Utility;
import com.torveto.util.imageSize;
import com.torveto.util.iq_common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GoodsWallAdapter extends ArrayAdapter<Goods> {
	static String TAG="GoodsWallAdapter";
	private Activity activity;
	/**
	 * Bitmaps keyed by adapter position. The image-load callback fills this map and getView reads
	 * it at the start of each call; releaseAll recycles and clears it.
	 */
	@SuppressLint("UseSparseArrays")
	public Map<Integer,Bitmap> bmCache=new HashMap<Integer,Bitmap>();
	@SuppressLint("UseSparseArrays")
	public  Map <Integer,View> viewMap=new HashMap<Integer,View>();
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Shop id and name of this wall. When the id is null or empty, getView copies both from the
	 * item it is binding.
	 */
	private String shopID="";
	private String shopName="";
	boolean isfaved=false;

	
	static class ViewHolder {
		RelativeLayout content;
		private TextView briefText;
		private TextView youhuiText;
		private TextView goodslable;
		private ImageView imageview;
	}
	
	 /**
	  * Pixel size written into every cell's image view before the picture is set.
	  */
	 int itemWidth;
	 int itemHeight;
	Global global;
	/**
	 * The application is cast to Global, so this throws ClassCastException unless the app's
	 * Application class is Global.
	 */
	public GoodsWallAdapter(Activity activity,ArrayList<Goods> listgoods,String shopid,String shopName,boolean isfaved,int _itemWidth,int _itemHeight){
		 super(activity,0,listgoods);
		 this.activity=activity;
		 this.shopID=shopid;
		 this.shopName=shopName;
		 this.isfaved=isfaved;
		 this.itemWidth=_itemWidth;
		 this.itemHeight=_itemHeight;
		 global=(Global)activity.getApplication();
		 mInflater=(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
	}
	
	LayoutInflater mInflater;
	@Override
	public View getView(final int position, View mview, ViewGroup parent) {
		final int currentPosition=position;
		AsyncImageLoader imageLoader=new AsyncImageLoader();
		Goods goods=this.getItem(position);		
		// A null or recycled entry counts as a miss, and the picture is loaded again below.
		Bitmap current=bmCache.get(position);		
		ViewHolder holder = null;
		// the passed-in view is not reused; every item is inflated anew
		mview = null;
		if(current==null||current.isRecycled()){			
			mview = null;
		}
		if(mview==null){
			holder = new ViewHolder();
			mview = mInflater.inflate(R.layout.goods_waterfallitem, null);
			holder.briefText= (TextView)mview.findViewById(R.id.goodsbrief);
			holder.youhuiText= (TextView)mview.findViewById(R.id.goodsyouhui);			
			holder.goodslable= (TextView)mview.findViewById(R.id.goodslable);
			holder.imageview = (ImageView)mview.findViewById(R.id.goodsimage);			
			holder.content = (RelativeLayout) mview.findViewById(R.id.waterfall_image);		    
			
		}else{
			holder = (ViewHolder) mview.getTag();
		}
	 
	    // Layout params are rewritten on each call, so every cell image is itemWidth by itemHeight
	    // whatever the layout file says.
	    ViewGroup.LayoutParams lp = holder.imageview.getLayoutParams();   
		lp.height = itemHeight;
		lp.width= itemWidth;
	    holder.imageview.setLayoutParams(lp); 
	
		if(current==null||current.isRecycled()){
			  // The callback caches under currentPosition, the position that asked, even if the
			  // load finishes after other cells were bound.
			  imageLoader.loadDrawable(goods.imageurl, holder.imageview, activity, iq_common.imgSubweb,imageSize.getSize6(),new ImageCallback() {
					@Override
					public void imageLoaded(Bitmap imageDrawable, String imageUrl,ImageView image) {
						 // A null or recycled result is only logged, and the image view stays
						 // empty.
						 if(imageDrawable!=null&&!imageDrawable.isRecycled()){
						  //如果是从网络加载的，我们让它自动生成一个bitmap缓存在本地，以后可以直接使用		     
						  bmCache.put(currentPosition, imageDrawable);
							image.setImageBitmap(imageDrawable);	
						 }else{
							 Utility.WriteLog(TAG, "error get a recyle bitmap");
						 }
					  }
					}, true,false);		
		}else{		
			holder.imageview.setImageBitmap(current);			
		}		
		
		//添加促销标签
		if(goods.lable!=null&&goods.lable.length()>0){
			// The label is set only for non-empty text; otherwise the label view keeps the
			// visibility from the layout.
			holder.goodslable.setText(goods.lable);
			holder.goodslable.setVisibility(View.VISIBLE);
		}
		
		// "RMB" is swapped for the yuan sign, so "RMB 99" becomes "￥ 99". goodsbrief and
		// YouHuiICode must be non-null, or replace throws.
		holder.briefText.setText(goods.goodsbrief.replace("RMB", "￥"));
		holder.youhuiText.setText(goods.YouHuiICode.replace("RMB", "￥"));
		//如果有优惠历史价格，加删除线
		if(goods.YouHuiICode.length()>0){
			holder.briefText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		}
		
		// without a given shop, take the shop of the item
		if(shopID==null||shopID.length()==0){
			// Example: with shopID "" and this item's shopID "12", the adapter takes "12" and its
			// shop name, and later items no longer change them.
			shopID=goods.shopID;
			shopName=goods.shopName;
		}		
		mview.setTag(holder);
		return mview;
	}
		
	/**
	 * Recycles each cached bitmap that is still live, which frees its pixel memory at once; an
	 * ImageView still showing one then holds a recycled bitmap.
	 */
	public void releaseAll(){				
		viewMap.clear();		
		for(Bitmap bm:bmCache.values()){
			if(bm!=null&&!bm.isRecycled()){				
				bm.recycle();
				bm=null;
				bmCache.remove(bm);
				
			}
		}
		// Clearing after the loop also drops the null or already recycled entries that the loop
		// skipped.
		bmCache.clear();
		
	}	
}

/*
 * Fills one shop's horizontal goods strip; each cell shows the brief, a discount line when there
 * is one, and the goods image. Images come first from the bitmap cache held in
 * iq_common.goodslistcellCache under this strip's row index, otherwise from AsyncImageLoader. The
 * loader's callback stores the bitmap in that cache while the row's entry exists and recycles it
 * if not. GoodsListAdapter replaces a row's cache entry when it rebuilds the row, recycling the
 * old bitmaps.
 */
package com.torveto.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torveto.R;
import com.torveto.entity.Goods;
import com.torveto.util.AsyncImageLoader;
import com.torveto.util.Utility;
import com.torveto.util.imageSize;
import com.torveto.util.iq_common;

import java.util.ArrayList;

public class GoodsList_GalleryCellAdapter extends ArrayAdapter<Goods>{
	private String TAG = "GoodsList_GalleryCellAdapter";
	LayoutInflater mInflater;
	private Activity activity;
	private int selectedPosition = -1;// 选中的位置 
	public static int screenWidth;
	public static int screenHeight;
	private String shopID = "";
	private String shopName = "";
	/**
	 * Position of the owning row in GoodsListAdapter; it is the key into goodslistcellCache.
	 */
	private int rowIndex = 0;
	
	public GoodsList_GalleryCellAdapter(Activity activity, ArrayList<Goods> goods, String shopID, String shopName ,int RowIndex)
	{
		super(activity, 0, goods);
		this.activity = activity;
		this.shopID = shopID;
		this.shopName = shopName;
		this.rowIndex  = RowIndex;
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	}
	
	
	
	public View getView(final int position, View arg1, ViewGroup arg2) {
		   // A new loader is made on every getView call.
		   AsyncImageLoader imageLoader = new AsyncImageLoader();
		   final ViewHolder holder;
		   View rowView = arg1;
		   if(rowView==null)
		   {
			   holder = new ViewHolder();
			   rowView = mInflater.inflate(R.layout.goods_list_cell_view, null); 

		   }else{
			   // The holder comes from the tag set at the end of an earlier bind; its fields are
			   // looked up again below in any case.
			   holder = (ViewHolder)arg1.getTag();
		   }
		   //当前实体
		   final Goods goods = getItem(position);
		   
		   holder.textyouhui = (TextView) rowView.findViewById(R.id.goodsyouhui);
		   holder.textgoodsbrief = (TextView) rowView.findViewById(R.id.goodsbrief); 
		   // "RMB" in the text becomes the localised currency string; e.g. "RMB 20" shows msg_rmb
		   // followed by " 20".
		   holder.textgoodsbrief.setText(goods.goodsbrief.replace("RMB", activity.getString(R.string.msg_rmb)));

		   if(goods.YouHuiICode.length()>0)
		   {
			   holder.textyouhui.setText(goods.YouHuiICode.replace("RMB", activity.getString(R.string.msg_rmb)));
			   // Strike-through is added to the brief's paint flags, and taken off again below for an
			   // item without a discount.
			   holder.textgoodsbrief.setPaintFlags(holder.textgoodsbrief.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			   Resources res = activity.getResources();
			   
			   holder.textgoodsbrief.setTextColor(res.getColor(R.color.whiteOverlay70));
		   }
		   else
		   {
			   holder.textyouhui.setText("");
			   // Clearing the flag matters because a reused cell may still carry the strike from a
			   // discounted item.
			   holder.textgoodsbrief.setPaintFlags(holder.textgoodsbrief.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			   holder.textgoodsbrief.setTextColor(Color.WHITE);
		   }
		    
		   holder.imageview = (ImageView)rowView.findViewById(R.id.image);    
		   Bitmap current = null;
		   if(iq_common.goodslistcellCache!=null && iq_common.goodslistcellCache.get(rowIndex)!=null)
		   {
			   // Keyed by row, then by cell; e.g. row 3, cell 2 reads
			   // goodslistcellCache.get(3).dataCache.get(2).
			   current = iq_common.goodslistcellCache.get(rowIndex).dataCache.get(position); 
		   }
		   Utility.WriteLog(TAG, "current position:"+position);
		   // A recycled cached bitmap cannot be drawn, so that case falls through to a fresh load.
		   if (current != null &&  !current.isRecycled())
		   {
			
			  holder.imageview.setImageBitmap(current);
		   }
		   else
		   {
			    String size = "";
			    // getSize5 is requested when CheckNetworkState returns true, getSize4 otherwise.
			    if(iq_common.CheckNetworkState(activity))
				  size = imageSize.getSize5();
			    else
			    	size = imageSize.getSize4();
			   
			    imageLoader.loadDrawable(goods.imageurl,holder.imageview,activity, iq_common.imgSubweb, size,new AsyncImageLoader.ImageCallback()
				    {						
						public void imageLoaded(Bitmap imageDrawable, String imageUrl,ImageView image)
						{

							  // A missing entry means the row's cache was removed while the load
							  // ran, so the bitmap is recycled rather than shown or kept.
							  if(iq_common.goodslistcellCache.get(rowIndex)!=null){
								  image.setImageBitmap(imageDrawable);
								  Utility.WriteLog(TAG, "put cache in:"+rowIndex+","+position);
								  iq_common.goodslistcellCache.get(rowIndex).dataCache.put(position, imageDrawable);
								  
							  }else{
								  if(imageDrawable!=null &&!imageDrawable.isRecycled()){
									  imageDrawable.recycle();
								  }
								  
							  }
							
						}
					   	  	   
				   },true,false);
		  } 
		  
		  // Set after binding so the next reuse of this view gets its holder back.
		  rowView.setTag(holder);
		  return  rowView;
	   }
	public void setSelectedPosition(int position) {
	  selectedPosition = position;
	}
	
	static class ViewHolder
	{
	   TextView textyouhui;
	   TextView textgoodsbrief;
	   ImageView imageview; 
	} 
}

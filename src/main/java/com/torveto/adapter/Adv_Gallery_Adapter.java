/*
 * Supplies advertising images to a gallery-style widget from the list it was given, caching one
 * inflated view per position so each image is requested only once. getCount and getItem read the
 * list field directly. The public position field holds the position most recently passed to
 * getView.
 */
package com.torveto.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.torveto.R;
import com.torveto.entity.Advertising;
import com.torveto.util.AsyncImageLoader;
import com.torveto.util.iq_common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Adv_Gallery_Adapter extends ArrayAdapter<Advertising>
{
	private AsyncImageLoader loader= new AsyncImageLoader();
	private Map<Integer, View> viewMap = new HashMap<Integer, View>();
	public ArrayList<Advertising> list;
	public int position;
	private Context context;
	LayoutInflater mInflater;
	public Adv_Gallery_Adapter(Context context, ArrayList<Advertising> list) 
	{
		super(context, 0,list);
		this.list = list;
		this.context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 

	}
		
	public int getCount() 
	{
		return list.size();
	}
	
	public Advertising getItem(int position) 
	{
		return list.get(position);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) 
	{

		View rowView  = viewMap.get(position);
		// Overwritten on every call, so it holds the last position asked for, not necessarily the
		// one being shown.
		this.position=position;
		if (rowView == null) 
		{
			rowView = mInflater.inflate(R.layout.adv_image_item, null);
			ImageView imageview = (ImageView)rowView.findViewById(R.id.adv_image);
			// No size code is sent, and the callback only sets the bitmap; this layout has no
			// progress bar to hide.
			loader.loadDrawable(list.get(position).imageurl,imageview,context, iq_common.imgSubweb, "",new AsyncImageLoader.ImageCallback()
			{
				
				@Override
				public void imageLoaded(Bitmap imageDrawable, String imageUrl,
						ImageView image) 
				{
					image.setImageBitmap(imageDrawable);
				}
			}, true,false); 
			viewMap.put(position, rowView);
		}
	    return rowView;
   }

	
}

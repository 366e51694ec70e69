/*
 * Binds magazine covers to magazine_context rows that show the cover image, a date cut from uptime
 * and a title, and opens magazine_content_list when the cover is tapped. getView returns the row
 * stored for its position in iq_common.dataCacheMagezineViewMap when there is one. Otherwise it
 * inflates a row, binds it from dataCacheMagezineHead or an AsyncImageLoader, and stores it. While
 * a position's row stays in that map, it is returned unchanged even if the list now holds a
 * different magazine there.
 */
package com.torveto.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torveto.R;
import com.torveto.activity.magazine_content_list;
import com.torveto.entity.magazine;
import com.torveto.util.AsyncImageLoader;
import com.torveto.util.Utility;
import com.torveto.util.imageSize;
import com.torveto.util.iq_common;

import java.util.ArrayList;

/**
 * Adapter for magazine covers. Whole row views are cached by position in
 * iq_common.dataCacheMagezineViewMap, so each position is inflated and bound once and convertView
 * is never used.
 */
public class magazine_head_Adapter extends ArrayAdapter<magazine> {
	private Context context;
	/**
	 * This is the same list that is passed to super, and getCount and getItem read it directly.
	 */
	public ArrayList<magazine> list;
	LayoutInflater mInflater;
	int _resultCount = 0;
	private String TAG = "magazine_head_Adapter";

	public magazine_head_Adapter(Context context, ArrayList<magazine> list,int resultcount) {
		super(context, 0,list);
		this.list = list;
		this.context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_resultCount = resultcount;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public magazine getItem(int position) {
		// A position outside the list makes ArrayList throw IndexOutOfBoundsException.
		return list.get(position);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		AsyncImageLoader loader = new AsyncImageLoader();
		View rowView = iq_common.dataCacheMagezineViewMap.get(position);
		final int pos = position;
		final magazine item = getItem(position);
			if (rowView == null) {
				holder = new ViewHolder();
				rowView = mInflater.inflate(R.layout.magazine_context, null);
				holder.imageview = (ImageView) rowView.findViewById(R.id.image);
				// Cover bitmaps live in dataCacheMagezineHead, separate from the page cache.
				Bitmap bm = iq_common.dataCacheMagezineHead.get(position);
				if(bm != null && !bm.isRecycled())
					holder.imageview.setImageBitmap(bm);
				else{
					loader.loadDrawable(item.imageurl,holder.imageview, context,
							iq_common.imgSubweb,imageSize.getSize6(),new AsyncImageLoader.ImageCallback() {
								@Override
								public void imageLoaded(Bitmap imageDrawable,String imageUrl,ImageView image) {
									if(imageDrawable != null && !imageDrawable.isRecycled() ){
										image.setImageBitmap(imageDrawable);
										// The cover is cached under pos, which was captured when
										// the row was created.
										iq_common.dataCacheMagezineHead.put(pos, imageDrawable);
									}
								}
							}
							,true,false);
				}

				holder.text = (TextView) rowView.findViewById(R.id.text);
				// This keeps the first 11 characters of uptime; an uptime shorter than 11
				// characters throws StringIndexOutOfBoundsException here.
				holder.text.setText(item.uptime.substring(0,11));
				holder.titletext = (TextView)rowView.findViewById(R.id.titletext);
				holder.titletext.setText(item.projectname);
				holder.titletext.setSelected(true);
				holder.imageview.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,magazine_content_list.class);
						intent.putExtra("projectid",item.projectid);
						intent.putExtra("projecttitle",item.projectname);
						// pageindex is one-based, so tapping position 0 sends 1; resultcount
						// passes on the total given to the constructor.
						intent.putExtra("pageindex",pos+1);
						intent.putExtra("resultcount",_resultCount);
						context.startActivity(intent);
					}
				});
				rowView.setTag(holder);	
				// The row is cached before it is returned, so later calls for pos skip all of the
				// binding above.
				iq_common.dataCacheMagezineViewMap.put(pos, rowView);
				Utility.WriteLog(TAG, "put "+pos+"in cache");
		}
		return rowView;
	}

	static class ViewHolder {
		ImageView imageview;
		TextView text;
		TextView titletext;
	}
}

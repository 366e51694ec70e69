/*
 * Binds magazine pages to magazine_content_list_cell rows that show the page image and a
 * "position/total" counter. getView inflates a fresh row on each call and shows a usable bitmap
 * from the shared position-keyed iq_common.dataCache. Otherwise it starts an AsyncImageLoader
 * whose callback sets the image, caches it and hides the spinner. ViewClear empties the cache.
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
import android.widget.TextView;

import com.torveto.R;
import com.torveto.entity.magazine;
import com.torveto.util.AsyncImageLoader;
import com.torveto.util.Utility;
import com.torveto.util.imageSize;
import com.torveto.util.iq_common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class magazine_content_Adapter extends ArrayAdapter<magazine> {
	private String TAG = "magazine_content_Adapter";
	LayoutInflater inflater;
	private Map<Integer, View> viewMap = new HashMap<Integer, View>();
	/**
	 * The total shown after the slash comes from the caller and is not derived from the list size.
	 */
	int _resultCount = 0;
	Activity activity;

	public magazine_content_Adapter(Activity activity,ArrayList<magazine> List,int resultCount) {
		super(activity, 0, List);
		_resultCount = resultCount;
		this.activity = activity;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		AsyncImageLoader imageLoader = new AsyncImageLoader();
		final magazine item = getItem(position);
		// Reads the same position-keyed iq_common.dataCache that galleryTextAdapter_v2 uses.
		Bitmap current = iq_common.dataCache.get(position);

		// convertView is not used: a new holder and row are inflated on every call, so the tag set
		// at the end is never read back here.
		ViewHolder holder = new ViewHolder();
			View rowView = inflater.inflate(R.layout.magazine_content_list_cell, null);
			holder.imageview = (ImageView) rowView.findViewById(R.id.image);
			holder.textView = (TextView) rowView.findViewById(R.id.pagetext);
			final ProgressBar pr = (ProgressBar) rowView.findViewById(R.id.listprogressbar);
			// The counter is one-based, so position 0 with _resultCount 12 shows "1/12".
			holder.textView.setText(new StringBuilder(String.valueOf(position+1)).append("/").append(_resultCount).toString());
			if(current != null && !current.isRecycled()){
				holder.imageview.setImageBitmap(current);
				pr.setVisibility(View.GONE);
			}else{
				imageLoader.loadDrawable(item.imageurl, holder.imageview, activity,
						iq_common.imgSubweb,imageSize.getSize2(), new AsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Bitmap imageDrawable,String imageUrl, ImageView image) {
								if(imageDrawable != null && !imageDrawable.isRecycled()){
									image.setImageBitmap(imageDrawable);
									// Only the remove is under this if; the put below runs for
									// every valid bitmap and is keyed by the final position
									// parameter.
									if(iq_common.dataCache.get(position) != null)
										iq_common.dataCache.remove(position);
							         	iq_common.dataCache.put(position, imageDrawable);
									pr.setVisibility(View.GONE);
								}
								else{
									// On a null or recycled bitmap nothing is cached and the
									// spinner stays visible.
									Utility.WriteLog(TAG, "error get a recyle bitmap");
								}
							}
						}
						,false,false);
			}
			rowView.setTag(holder);	
		return rowView;
	}
	
	/**
	 * Clears the shared dataCache as well, so every adapter reading it loses its bitmaps and
	 * reloads them.
	 */
	public void ViewClear(){
		viewMap.clear();
		iq_common.dataCache.clear();
	}

	static class ViewHolder {
		ImageView imageview;
		TextView textView;
	}
}

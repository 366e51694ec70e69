/*
 * Shows advertising images. One inflated view per position is kept in a map, so each position is
 * inflated and its image requested only once, and later calls return the stored view. The image
 * web type decides whether the load uses the common subweb and a size code or empty strings for
 * both. The reload flag goes straight to the loader.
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
import com.torveto.entity.Advertising;
import com.torveto.util.AsyncImageLoader;
import com.torveto.util.imageSize;
import com.torveto.util.iq_common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AdvImageAdapter extends ArrayAdapter<Advertising>
{
	/**
	 * Views keyed by adapter position; entries stay until RecycleBitmap clears the map.
	 */
	private Map<Integer, View> viewMap = new HashMap<Integer, View>();
	private Map<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();
	private Context mcontext;
	private int _imageWebType = 0;
	private boolean _isReload = false;
	public AdvImageAdapter(Context context, int textViewResourceId, ArrayList<Advertising> branchuserlist, int imageWebtype, boolean isReload)
	{
		super(context, textViewResourceId, branchuserlist);
		mcontext = context;
		_imageWebType = imageWebtype;
		_isReload = isReload;
	}

	public View getView(int position, View convertView , ViewGroup parent)
	{
		// convertView is ignored; reuse comes only from viewMap, so every position keeps its own
		// view.
		View rowView = viewMap.get(position);
		LayoutInflater inflater = ((Activity)this.getContext()).getLayoutInflater(); 

		if(rowView == null) 
		{
			final Advertising data = getItem(position);
			rowView = inflater.inflate(R.layout.branch_imagelayout, null);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.image);
			final ProgressBar pr = (ProgressBar)rowView.findViewById(R.id.ProgressBar01);
			AsyncImageLoader imageLoader = new AsyncImageLoader();
			String subweb = iq_common.subweb;
			String size = imageSize.getSize7();
			// For example, imageWebType 1 passes "" and "" to loadDrawable, and any other value
			// passes iq_common.subweb and getSize7().
			if(_imageWebType == 1)
			{
				subweb = "";
				size = "";
			}
			
			imageLoader.loadDrawable(data.imageurl, imageView, mcontext, subweb,size, new AsyncImageLoader.ImageCallback()
		     {
			    public void imageLoaded(Bitmap imageDrawable, String imageUrl, ImageView image)
			    {
				    // A recycled bitmap cannot be drawn by an ImageView, so it is skipped. The
				    // progress bar is hidden either way.
				    if (!imageDrawable.isRecycled())
				    	image.setImageBitmap(imageDrawable);
				    pr.setVisibility(View.GONE);
			    }
		     }, false,_isReload);	
			viewMap.put(position, rowView); 
		}
		return rowView;
	}

	public void RecycleBitmap(){
		int size = bitmapCache.size();
        for (int i = 0; i < size; i++) {
            Bitmap b = bitmapCache.get(i);
            if (b != null && !b.isRecycled()) {

                b.recycle();
            }
        }
        // Clearing the map makes the next getView for every position inflate a new view and
        // request its image again.
        viewMap.clear();
	}

}

/*
 * Binds each shop in the list to a row showing its name, a favourite marker when the shop is
 * faved, and an image fetched through AsyncImageLoader. Rows follow the view-holder pattern. A new
 * row is inflated and its holder is kept in the view's tag. A recycled row hands that holder back,
 * so getView only rebinds the text, the marker and the image. Any exception while binding is
 * logged, and the row is returned as it stands.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torveto.R;
import com.torveto.entity.BranchUser;
import com.torveto.util.AsyncImageLoader;
import com.torveto.util.Utility;
import com.torveto.util.imageSize;
import com.torveto.util.iq_common;

import java.util.List;

public class AddFav_ShopListAdapter extends ArrayAdapter<BranchUser>
{

	Activity activity;
	LayoutInflater mInflater;
	/**
	 * One loader instance serves every row this adapter binds.
	 */
	private AsyncImageLoader imageLoader = new AsyncImageLoader();
	String TAG ="AddFav_ShopListAdapter";	
	public AddFav_ShopListAdapter(Activity activity, List<BranchUser> branchUserList) 
	{
		super(activity, 0, branchUserList);
		this.activity = activity;
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		Utility.WriteLog(TAG, "is Notifydatachanged");
		View rowView = convertView;
		try
		{
			ViewHolder holder;
			if(rowView == null) 
			{
				Utility.WriteLog(TAG, "layout is null :" + position);
				holder = new ViewHolder();
				rowView = mInflater.inflate(R.layout.addfav_shop_list, null);  
				holder.textView = (TextView)rowView.findViewById(R.id.shopname);
				holder.imageViewFaved = (ImageView)rowView.findViewById(R.id.faves_icon);
				holder.imageView = (ImageView)rowView.findViewById(R.id.img);
				// The tag is set when the row is made, so that a later reuse finds its holder even
				// when this bind fails.
				rowView.setTag(holder);
			}
			else
			{
				Utility.WriteLog(TAG, "layout is not null :" + position);
				// The holder comes back from the tag set when this view was inflated.
				holder = (ViewHolder)convertView.getTag();  
			}
			BranchUser branchuser = getItem(position);
			RelativeLayout relativelayout = (RelativeLayout)rowView.findViewById(R.id.imageregion);
			holder.textView.setSelected(true);
			holder.textView.setText(branchuser.shopname);
			Utility.WriteLog(TAG, "shopname=" + branchuser.shopname);
			final ProgressBar pr = (ProgressBar)rowView.findViewById(R.id.listprogressbar);
			String url = branchuser.imageurl;
			
			if(branchuser.isFaved)
			{
				Utility.WriteLog(TAG, "is Faved");
				holder.imageViewFaved.setVisibility(View.VISIBLE);
				holder.imageViewFaved.setBackgroundResource(R.drawable.faves_icon);
			}
			else
			{
				// GONE, not INVISIBLE, also frees the marker's space; a recycled row that last
				// showed a faved shop must be cleared here.
				holder.imageViewFaved.setVisibility(View.GONE);
			}
			
			
			// The image region is made visible on every bind, whatever state a recycled row was
			// left in.
			relativelayout.setVisibility(View.VISIBLE);
			// If imageurl is null, trim() throws, and the catch below only logs it. The callback
			// sets the bitmap on the ImageView the loader hands back and hides this row's progress
			// bar.
			imageLoader.loadDrawable(url.trim(), holder.imageView, activity, iq_common.imgSubweb,imageSize.getSize2(), new AsyncImageLoader.ImageCallback()
			   {
				    public void imageLoaded(Bitmap imageDrawable, String imageUrl, ImageView image)
				    {
				    	
					    image.setImageBitmap(imageDrawable);
					    pr.setVisibility(View.GONE);
					    
				    }
			   },true,false);
		}
		catch(Exception ex)
		{
			// Exceptions are swallowed so one bad item only leaves its own row partly bound and
			// does not stop the list from drawing.
			Utility.WriteLog(TAG, "addfav shoplist error"+ ex.toString());
		}
		return rowView;
	}
	
	static class ViewHolder
	{
		TextView textView;
		ImageView imageView; 
		ImageView imageViewFaved;
	}
	
}

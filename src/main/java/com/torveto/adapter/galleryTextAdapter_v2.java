/*
 * Binds Goods items to recycled goodsview_v2 rows that show a title, one or two price buttons, a
 * buy button for one goods type and an image loaded in the background. getView reuses a ViewHolder
 * kept as the row's tag and draws a usable cached bitmap straight away. Otherwise it starts an
 * AsyncImageLoader whose callback sets the image, fills iq_common.dataCache and hides the spinner.
 * Because rows are recycled, each visual property that one branch sets is set back by the other
 * branch.
 */
package com.torveto.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torveto.R;
import com.torveto.activity.WebViewActivity;
import com.torveto.db.DBGoods;
import com.torveto.entity.Goods;
import com.torveto.util.AsyncImageLoader;
import com.torveto.util.Global;
import com.torveto.util.Utility;
import com.torveto.util.imageSize;
import com.torveto.util.iq_common;

import java.util.ArrayList;

/**
 * Adapter for goods rows showing image, name and price buttons. Bitmaps are shared through
 * iq_common.dataCache, keyed by list position rather than by goods, so whatever sits at a position
 * is shown for whichever item now occupies it.
 */
public class galleryTextAdapter_v2 extends ArrayAdapter<Goods> {
	DBGoods dbgoods ;
	Global global;
	private Activity activity;
    /**
     * When this is null or empty, getView copies it and shopName from the goods being bound, and
     * keeps doing so until a non-empty id is stored.
     */
    private String shopID ="";
    private String shopName ="";
	static String TAG = "galleryTextAdapter_v2";
	LayoutInflater mInflater;
	AlertDialog malertdialog;
	public static int screenHeight;
	public static int screenWidth;
	boolean isfaved = false;
	public galleryTextAdapter_v2(Activity activity, ArrayList<Goods> listgoods,String shopid,String shopName,boolean isfaved) {
		super(activity, 0,listgoods);
		this.activity = activity;
		this.shopID = shopid;
		this.shopName = shopName;
		this.isfaved = isfaved;
		// The activity's Application must be a Global, or this cast throws ClassCastException.
		global = ((Global) activity.getApplication());
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dbgoods = new DBGoods(activity);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new loader is created on every call, so rows share no loader state.
		AsyncImageLoader imageLoader = new AsyncImageLoader();
		final Goods goods = getItem(position);
		final int currentPosition = position;
		Bitmap current = iq_common.dataCache.get(position);
		ViewHolder holder;
		Utility.WriteLog(TAG, "current postion is :"+position);
		if (convertView == null) {
			Utility.WriteLog(TAG, "layout is null :"+currentPosition);
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.goodsview_v2, null);
			holder.imageview = (ImageView) convertView.findViewById(R.id.image);
			holder.titleText = (TextView) convertView.findViewById(R.id.title);
			holder.useBtn = (Button) convertView.findViewById(R.id.usebtn);
			holder.moneyBtn = (Button) convertView.findViewById(R.id.moneybtn);
			holder.moneyBtn2 = (Button) convertView.findViewById(R.id.moneybtn2);
		} else {
			Utility.WriteLog(TAG, "layout is not null :"+position);
			// A recycled row carries the ViewHolder stored by the setTag at the end of an earlier
			// call.
			holder = (ViewHolder) convertView.getTag();
		}
		// The progress bar is not kept in the holder, so it is looked up again on every bind.
		final ProgressBar circleProgressBar = (ProgressBar) convertView.findViewById(R.id.circleProgressBar);
		
		// The row's picture is the one of the url it was last bound to; an older load does not land in it.
		holder.imageview.setTag(goods.imageurl);
		if (current != null && !current.isRecycled() ) {
			holder.imageview.setImageBitmap(current);
			circleProgressBar.setVisibility(View.GONE);
		} else {
			// On a cache miss, the callback stores the bitmap under currentPosition, the position
			// captured at bind time, whether or not the row still shows that url. It hides the
			// spinner whether the load succeeded or not.
			imageLoader.loadDrawable(goods.imageurl, holder.imageview, activity, iq_common.imgSubweb,imageSize.getSize7(), new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Bitmap imageDrawable, String imageUrl, ImageView image) {
					if (imageDrawable != null && !imageDrawable.isRecycled() ) {
						if (imageUrl.equals(image.getTag())) {
							image.setImageBitmap(imageDrawable);
						}
						if (iq_common.dataCache.get(currentPosition) != null) {
							iq_common.dataCache.remove(currentPosition);
						}
                        iq_common.dataCache.put(currentPosition, imageDrawable);
					}else{
						Utility.WriteLog(TAG, "error get a recyle bitmap");
					}
					circleProgressBar.setVisibility(View.GONE);
				}
			}
			,false,false);
		}
		
		
		holder.titleText.setText(goods.goodsname);
		holder.titleText.setSelected(true);
		// The button is hidden first so that a row recycled from a type 7 goods does not keep
		// showing it; only the type 7 branch below shows it again.
		holder.useBtn.setVisibility(View.GONE);
		//对moneybtn文本进行修改
		holder.moneyBtn2.setText(goods.goodsbrief.replace("RMB", activity.getString(R.string.msg_rmb)));
		// A non-empty YouHuiICode becomes the main price on moneyBtn, and the brief stays on
		// moneyBtn2, struck through and drawn in whiteOverlay70 as the old price.
		if(goods.YouHuiICode.length()>0){
			holder.moneyBtn.setText(goods.YouHuiICode.replace("RMB", activity.getString(R.string.msg_rmb)));
			//添加中划线
			holder.moneyBtn2.setPaintFlags(holder.moneyBtn2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			Resources res = activity.getResources();
			holder.moneyBtn2.setTextColor(res.getColor(R.color.whiteOverlay70));
			holder.moneyBtn2.setVisibility(View.VISIBLE);
		}else{
			// Here the brief is the only price shown. The strike flag and the white color are
			// reset because a recycled row may still carry them from the branch above.
			holder.moneyBtn.setText(goods.goodsbrief.replace("RMB", activity.getString(R.string.msg_rmb)));
			holder.moneyBtn2.setPaintFlags(holder.moneyBtn2.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			holder.moneyBtn2.setTextColor(Color.WHITE);
			holder.moneyBtn2.setVisibility(View.GONE);
		}
		
		//对使用按钮添加样式
		if(goods.goodstype == 7){
			Drawable drawable = activity.getResources().getDrawable(R.drawable.detailbtn_bg);
			holder.useBtn.setBackgroundDrawable(drawable);
			holder.useBtn.setVisibility(View.VISIBLE);
			holder.useBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens WebViewActivity in buy mode, with the goods name sent as both title
					// and projectname.
					Intent intent = new Intent(activity,WebViewActivity.class);
					intent.putExtra("isbuy", true);
					intent.putExtra("goodsid", goods.goodsid);
					intent.putExtra("taobaoid", goods.taobaoid);
					intent.putExtra("title", goods.goodsname);
					intent.putExtra("projectname", goods.goodsname);
					activity.startActivity(intent);
				}
			});
		}else{
			// Other types pin moneyBtn to the parent's bottom-right corner; the rules are added to
			// the button's existing LayoutParams object.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.moneyBtn.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			holder.moneyBtn.setLayoutParams(params);
		}
		if(shopID == null || shopID.length() == 0){
			this.shopID = goods.shopID;
			this.shopName = goods.shopName;
		}
		// The tag is stored after binding so that the next recycle of this view finds its holder.
		convertView.setTag(holder);
		return convertView;
	}
	static class ViewHolder {
		ImageView imageview;
		TextView titleText;
		Button useBtn;
		Button moneyBtn;
		Button moneyBtn2;
	}
}

/*
 * Builds one row per shop, each with the shop name, a favourite toggle, an info button and a
 * horizontal strip of that shop's goods. Rows, goods lists and per-row bitmap caches live in
 * static maps in iq_common keyed by row position, so a row is inflated once and then reused. A row
 * without cached goods asks list_Goods for the first page of ten, caches a non-empty result and
 * installs a new strip adapter through setGallery. A favourite tap flips the icon at once and runs
 * AddShopTask, which sends the change to the server in the background, then updates DBBranchUser
 * and raises iq_common.isFavedChange.
 */
package com.torveto.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torveto.R;
import com.torveto.db.DBBranchUser;
import com.torveto.entity.BranchUser;
import com.torveto.entity.Goods;
import com.torveto.entity.LoaderList;
import com.torveto.entity.TbPhoneUser;
import com.torveto.entity.goodslistBitmapCache;
import com.torveto.gridWall.GoodsWaterFall2;
import com.torveto.popup.shopInfo;
import com.torveto.util.Global;
import com.torveto.util.Utility;
import com.torveto.util.iq_common;
import com.torveto.widget.HorizontialListView;
import com.torveto.widget.RowGallery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsListAdapter extends ArrayAdapter<BranchUser>{
	
	private String TAG = "GoodsListAdapter";
	Activity activity;
	Global global;
	/**
	 * Both icons are loaded once in the constructor and shared by every row.
	 */
	Drawable favOnIcon,favOffIcon; 
	String size;
	DBBranchUser dbbranchuser;
	
	public GoodsListAdapter(Activity activity, List<BranchUser> listbranchuser)
	{
		super(activity, 0, listbranchuser);
		this.activity = activity;
		dbbranchuser = new DBBranchUser(activity);
		Utility.WriteLog(TAG, "goods size:"+listbranchuser.size());
		favOnIcon = activity.getResources().getDrawable(R.drawable.favshop_on);   
		favOffIcon = activity.getResources().getDrawable(R.drawable.favshop_off);        
	}

	public View getView(final int position, View convertView /*layout*/, final ViewGroup parent)
	{
		// Row views come from a static map keyed by position, not from convertView, so they
		// outlive this adapter instance.
		View rowView = iq_common.GoodsListAdapter_viewMap.get(position); 
		
		ArrayList<Goods> goodslist;	
		goodslist = iq_common.goodscache.get(position);
		// An empty list stands in when nothing is cached, so the strip adapter below always gets a
		// non-null list.
		if(goodslist == null)
		{
			goodslist = new ArrayList<Goods>(); 
		}
		
		// Set on each call; AddShopTask reads this field for the phone id when a favourite is
		// toggled.
		global = (Global)activity.getApplicationContext();
		final BranchUser data = getItem(position);
		final String shopID=data.shopid;
		final String shopName=data.shopname;
		
		if(rowView == null)
		{
			LayoutInflater inflater = activity.getLayoutInflater();
			rowView = inflater.inflate(R.layout.listview_row, null);  

			TextView shopnameTextview = (TextView)rowView.findViewById(R.id.shopname);
			shopnameTextview.setText(data.shopname);
			HorizontialListView goodsStrip = (HorizontialListView)rowView.findViewById(R.id.horizontal_list);
			GoodsList_GalleryCellAdapter cellAdapter = new GoodsList_GalleryCellAdapter(activity, goodslist, shopID, shopName, position);
			goodsStrip.setAdapter(cellAdapter);

			// Cached goods fill the strip at once; otherwise getGalleryData fills it when the
			// network reply arrives.
			if(goodslist!=null && goodslist.size()>0)
				setGallery(goodslist,goodsStrip,cellAdapter,shopID,shopName,position);
			else
				getGalleryData(shopID, parent,goodsStrip,cellAdapter,position,shopName);
			
			
			// Bitmaps left by an earlier row at this position are recycled and the entry dropped.
			// A new empty cache then goes in, and the cell adapter's image callback stores bitmaps
			// into it only while an entry for this row exists.
			if(iq_common.goodslistcellCache.get(position)!=null 
				&& iq_common.goodslistcellCache.get(position).dataCache.size()>0)
			{	
				iq_common.goodslistcellCache.get(position).recycleBitmap(position);
				iq_common.goodslistcellCache.remove(position);   
			}
			iq_common.goodslistcellCache.put(position, new goodslistBitmapCache());
			Utility.WriteLog(TAG,"put in goodslistcellCache cache:" + position);

			iq_common.GoodsListAdapter_viewMap.put(position, rowView);
		} 
		final Button infoBtn = (Button) rowView.findViewById(R.id.infobtn);
		final Button favBtn = (Button) rowView.findViewById(R.id.favbtn);
		// Runs on every getView, so even a reused row shows the favourite state currently in the
		// database.
		if(dbbranchuser.exist(shopID)){
			favBtn.setBackgroundDrawable(favOnIcon);
		} else{
			favBtn.setBackgroundDrawable(favOffIcon);
		}
		final ProgressBar bar = (ProgressBar) rowView.findViewById(R.id.listprogressbar);
		
		// Listeners are set again on each call, replacing earlier ones, and capture this call's
		// shopID and shopName.
		favBtn.setOnClickListener(new View.OnClickListener() {  
			   public void onClick(View v) {
				   
		        // A shop already in the table sends flag "1" (remove) and shows the off icon;
		        // otherwise "0" (add) and the on icon. The icon changes before the server call
		        // finishes.
		        if(dbbranchuser.exist(shopID)){
		        	new AddShopTask().execute(shopID,shopName,"1");
		        	favBtn.setBackgroundDrawable(favOffIcon);
					Utility.WriteLog(TAG,"on click del" + shopName);
		        	
		        	
		        } else {
		        	new AddShopTask().execute(shopID,shopName,"0");
					Utility.WriteLog(TAG,"on click add" + shopName);
		        	favBtn.setBackgroundDrawable(favOnIcon);
		        }	
		    }
		}); 
		
		infoBtn.setOnClickListener(new View.OnClickListener() {  
			   public void onClick(View v) {
				   shopInfo si = new shopInfo(activity);				   
					si.showWindow(parent, shopID, shopName);
			    }
			}); 
		
		return rowView;
	}
	
	void getGalleryData(final String shopid,final ViewGroup parent ,final HorizontialListView goodsStrip,
						final GoodsList_GalleryCellAdapter cellAdapter,final int position,final String shopName)
	{

		// Body: the shop id, empty city and branch ids, page 1 of size 10, and the key from
		// iq_common.getKey().
		String url = "http://"+iq_common.subweb + "/phoneserver/list_Goods";
		try
		{


			String key=iq_common.getKey();

			JSONObject jsonObject = new JSONObject();

			jsonObject.put("shopid", shopid);
			jsonObject.put("cityid", "");
			jsonObject.put("branchid", "");
			jsonObject.put("pagenumber", "1");
			jsonObject.put("pagesize", "10");
			jsonObject.put("key", key);
				
			String jsstr = jsonObject.toString();

			LoaderList loader = new LoaderList();
			loader.loadData(jsstr, url, new LoaderList.LoaderCallback()
			{
				public void Loaded(Message msg) 
				{
					// Any status other than 200 in arg2 shows a toast whose text is the string
					// resource id carried in arg1.
					if(msg.arg2!=200)
					{
						Utility.showToast(activity, activity.getString(msg.arg1), Toast.LENGTH_SHORT);
						
					}
					else
					{
						ArrayList<Goods> goodslist= Goods.parseArray((String)msg.obj);
						
						// Only non-empty results are cached, so an empty reply is requested again
						// the next time a row at this position is built.
						if(goodslist!=null && goodslist.size()>0){
							iq_common.goodscache.put(position, goodslist);
						}
						
						// setGallery runs even for an empty result, replacing the strip's adapter.
						setGallery(goodslist,goodsStrip,cellAdapter,shopid,shopName,position);	
				
					}

				}
			});
			
		}
		catch (Exception ex)
		{
			Utility.WriteLog(TAG,"get shoplist error:"+ ex.toString());
		}
	}

	void setGallery(ArrayList<Goods> goodslist,HorizontialListView goodsStrip,
			GoodsList_GalleryCellAdapter cellAdapter,final String shopid,final String shopName,final int position)
	{
		// A new cell adapter is built for the given list and set on the strip, so the strip shows
		// the goods passed in here.
		GoodsList_GalleryCellAdapter newCellAdapter = new GoodsList_GalleryCellAdapter(activity, goodslist, shopid, shopName, position);
		goodsStrip.setAdapter(newCellAdapter);
		goodsStrip.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				// The tapped cell plays the click animation before the detail screen opens.
				Animation anim = AnimationUtils.loadAnimation(activity,
						R.anim.onclick_anim);
				arg1.setAnimation(anim);
				arg1.startAnimation(anim);
				
				Intent intent = new Intent(activity, GoodsWaterFall2.class);	
				Utility.WriteLog(TAG, "current position is :" + arg2);
				
				intent.putExtra("position", arg2);
				intent.putExtra("shopid", shopid);
				intent.putExtra("shopname", shopName);
				// SINGLE_TOP reuses GoodsWaterFall2 if it is already on top, with the tapped
				// index, shop id and name as extras.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
				
				activity.startActivity(intent); 	    

			
			}


		});
	}
	       
    /**
     * Shifts the gallery to the left by setting a negative left margin computed from the
     * parent width, the item width and the spacing.
     */
    private void alignGalleryToLeft(View parentView, RowGallery gallery){
        int parentWidth = parentView.getWidth();
        int itemWidth = activity.getResources().getDimensionPixelSize(R.dimen.gallery_item_width);
        int spacing = activity.getResources().getDimensionPixelSize(R.dimen.gallery_spacing);
        int offset = parentWidth <= itemWidth ? (parentWidth / 2) - (itemWidth / 2) - spacing
                : parentWidth - itemWidth - spacing * 2;
        Utility.WriteLog(TAG, "offset:"+offset);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) gallery.getLayoutParams();
        mlp.setMargins(-offset,
                        mlp.topMargin,
                        mlp.rightMargin,
                        mlp.bottomMargin);
    }
    private class AddShopTask extends AsyncTask<String, Integer, String[]>
    {
       /**
        * Runs on the main thread after doInBackground, receiving its array of shop id, name, flag
        * and server result.
        */
       protected void onPostExecute(String[] result) { 
    		DBBranchUser dbbranchuser = new DBBranchUser(activity);
    		BranchUser branchuser = new BranchUser();
    		branchuser.shopid = result[0];
    		branchuser.shopname = result[1];
    		
    		// Flag "0" writes the shop into the local table through updateData; any other flag
    		// deletes it by shop id.
    		if(result[2].equals("0")){
    			dbbranchuser.updateData(branchuser);
    		}else{
    			dbbranchuser.deleteByShopid(result[0]); 
    		}
    		   	
    		iq_common.isFavedChange =true;
    	
    	}
		@Override
		protected String[] doInBackground(String... params) {
		   	JSONArray updatelist = new JSONArray();
		   	JSONObject jsonobj = new JSONObject();
	    	String shopId = params[0];
	    	String shopName = params[1];
	    	String addFlag = params[2];
	    	try {
				jsonobj.put("targetid", params[0]);
		    	// The action number mirrors the flag: 0 to add, 1 to remove.
		    	if(addFlag.equals("0")){
		    		jsonobj.put("action", 0);
		    	}else{
		    		jsonobj.put("action", 1);
		    	}
				updatelist.put(jsonobj);
			    	
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The server call runs off the UI thread; its return value is passed on as the fourth
			// result element.
			int ret = TbPhoneUser.AddFaveShops(global.getPhoneId(), "1", updatelist); 
			return new String[] { shopId, shopName, addFlag,  String.valueOf(ret) };
		}
		@Override
		protected void onPreExecute() {
		    super.onPreExecute();
		}
	}  
}

/*
 * Fetches shop entries from the phoneserver ShopLabel endpoint and turns the reply into Shops
 * objects. getShopsList builds a JSON request from the caller's signal, location and shop values
 * plus iq_common.getKey(), posts it through PostData, and hands the raw reply to parseArray.
 * Neither static method reads or writes the instance fields.
 */
package com.torveto.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.torveto.util.PostData;
import com.torveto.util.Utility;
import com.torveto.util.iq_common;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopsJson implements Parcelable{
	public long _id = 0;
	public String UserID = "";
	public String BranchID = "";
	public String BranchName = "";
	public String MAC = "0";
	public String SSID = "";
	public String DBM = "";
	public String DateTime = "";
	public int flag = 1;
	public Pager pager;
	static String TAG="Shopsjson";
	/**
	 * Returns null when building or posting the request throws. Otherwise it returns whatever
	 * parseArray produced, which may be an empty list.
	 */
	public static ArrayList<Shops> getShopsList(String mac,String dbm,String phoneid,String lat ,String lon,String shopid) {
		ArrayList<Shops> beans = null;
		try {

			String url = "http://" +iq_common.subweb+"/phoneserver/ShopLabel";
			String key = iq_common.getKey();

			JSONObject object = new JSONObject();
			object.put("mac", mac);
			object.put("dbm", dbm);
			object.put("phoneid", phoneid);	
			object.put("lat", lat);	
			object.put("lon", lon);	
			object.put("shopid", shopid);	
			object.put("key", key);
			String jsstr = object.toString();
			PostData postdata = new PostData();
			// An exception thrown while parsing that parseArray does not catch itself, such as a
			// ClassCastException from a non-object array element, lands in the catch below and
			// gives null.
			beans = ShopsJson.parseArray(postdata.Post(jsstr, url));

		} catch (Exception ex) {
			Utility.WriteLog(TAG,"get shoplist error:"+ex.toString());
		}
		return beans;
	}
	/**
	 * Only a reply whose "flag" is true yields entries. A false flag or an immediate JSONException
	 * gives an empty list, and a JSONException part way through the "shops" array keeps the
	 * entries added before it, so a failing third element returns two Shops.
	 */
	public static ArrayList<Shops> parseArray(String JsonStr) {
		ArrayList<Shops> beans = new ArrayList<Shops>();
		Utility.WriteLog(TAG, "xt-json"+JsonStr);
		try {
			JSONObject jsonobject = new JSONObject(JsonStr);
			boolean flag=jsonobject.getBoolean("flag");
			if(flag)
			{ 	JSONArray jsonarray = jsonobject.getJSONArray("shops");
		
				for (int i = 0; i < jsonarray.length(); i++) {
					JSONObject json = (JSONObject) jsonarray.opt(i);
					Shops doc = new Shops();
					doc.BranchID=json.getString("branchid");
					doc.BranchName=json.getString("branchName");
					doc.iflag=json.getInt("flag");
					doc.integral=json.getInt("integral");
					doc.DBM = json.getString("dbm");
					beans.add(doc);
				}
				return beans;
			}
		} catch (JSONException e) {
			Utility.WriteLog(TAG, "xt-json"+e.toString());

			e.printStackTrace();
		}
		return beans;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}
}

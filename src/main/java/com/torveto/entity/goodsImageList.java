/*
 * Fetches the image urls of one goods item from getGoodsImages and wraps each url in a
 * goodsImageList. getGoodsPicList is an instance method: it posts goodsid, mainflag, phoneid and
 * the shared key through PostData, then passes the reply to this object's parseArray. Each new
 * element carries only ImageUrl.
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

public class goodsImageList implements Parcelable{
	String TAG="goodsImageList";
	public String ImageUrl="";	
	
	/**
	 * Returns null when building or posting the request throws. Otherwise it returns parseArray's
	 * list, which is empty when the reply's flag is false.
	 */
	public ArrayList<goodsImageList> getGoodsPicList(String goodsid,int mainflag,String phoneid) {
		ArrayList<goodsImageList> beans = null;
		try {

			String url ="http://" +iq_common.subweb+"/phoneserver/getGoodsImages";
			String key = iq_common.getKey();

			JSONObject object = new JSONObject();
			object.put("goodsid", goodsid);
			object.put("mainflag", mainflag);
			object.put("phoneid", phoneid);	
			object.put("key", key);
			String jsstr = object.toString();
			PostData postdata = new PostData();
		String str=postdata.Post(jsstr, url);
			beans =parseArray(str);

		} catch (Exception ex) {
			Utility.WriteLog(TAG,"get pic list error:"+ex.toString());
			beans = null;
		}
		return beans;
	}
	/**
	 * Reads the "goods" array and takes only "imageurl" from each element. A JSONException part
	 * way through returns the entries added before it, and a false flag returns an empty list.
	 */
	public  ArrayList<goodsImageList> parseArray(String JsonStr) {
		ArrayList<goodsImageList> beans = new ArrayList<goodsImageList>();
		Utility.WriteLog(TAG, "xt-json"+JsonStr);
		try {
			JSONObject jsonobject = new JSONObject(JsonStr);
			boolean flag=jsonobject.getBoolean("flag");
			if(flag)
			{ 	JSONArray jsonarray = jsonobject.getJSONArray("goods");
		
				for (int i = 0; i < jsonarray.length(); i++) {
					JSONObject json = (JSONObject) jsonarray.opt(i);
					goodsImageList doc = new goodsImageList();	
	                doc.ImageUrl=json.getString("imageurl");
					beans.add(doc);
				}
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

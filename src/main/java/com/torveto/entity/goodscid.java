/*
 * Loads a shop's list of custom ids and names from getListCid. getListCid posts the shop id, the
 * stauts value and the shared key through PostData, logs the request, and hands the reply to
 * parseArray, which builds one goodscid per element of "list".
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

public class goodscid implements Parcelable {
	public String customid="";
	public String name="";
	public String shopid="";
    public static String TAG="goodscid";
	/**
	 * Returns null if building or posting the request throws. Otherwise it returns parseArray's
	 * list, which may be empty.
	 */
	public static ArrayList<goodscid> getListCid(String shopid,String stauts) {
		ArrayList<goodscid> beans = null;
		try {
			String url ="http://" +iq_common.subweb+"/phoneserver/getListCid";
			String key = iq_common.getKey();
		
			JSONObject object = new JSONObject();
			// JSONObject.put with a null value removes the key instead of storing it. Mapping null
			// to "" keeps "shopid" in the request.
			object.put("shopid",(shopid==null)?"":shopid);
			object.put("stauts", stauts);
			object.put("key", key);
			String jsstr = object.toString();
			Utility.WriteLog(TAG, " request json:"+jsstr);
			PostData postdata = new PostData();
			beans = goodscid.parseArray(postdata.Post(jsstr, url));

		} catch (Exception ex) {
				Utility.WriteLog(TAG, " getListCid error:"+ex.toString());
				beans = null;
		}
		return beans;
	}

	/**
	 * Only customid and name are read from each element, so shopid stays "" on every parsed
	 * object. A JSONException keeps the entries added before it, and a false flag yields an empty
	 * list.
	 */
	public static ArrayList<goodscid> parseArray(String JsonStr) {
		ArrayList<goodscid> beans = new ArrayList<goodscid>();
		Utility.WriteLog(TAG, "xt-json"+JsonStr);
		try {
			JSONObject jsonobject = new JSONObject(JsonStr);
			boolean flag=jsonobject.getBoolean("flag");
			if(flag)
			{ 	JSONArray jsonarray = jsonobject.getJSONArray("list");
		
				for (int i = 0; i < jsonarray.length(); i++) {
					JSONObject json = (JSONObject) jsonarray.opt(i);
					goodscid doc = new goodscid();
					doc.customid=json.getString("customid");	
					doc.name=json.getString("name");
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

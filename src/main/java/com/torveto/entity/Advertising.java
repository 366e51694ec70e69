/*
 * Fetches promotional entries from the server's getProjectTGL endpoint and turns the JSON reply
 * into Advertising objects. GetAdvertising builds the request body with a key from iq_common,
 * posts it through PostData and passes the reply text to parseArray. parseArray reads the flag
 * field and then each entry in the list array.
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

public class Advertising implements Parcelable {
	public static String TAG = "Advertising";
	public String userid = "";
	public String name = "";
	public String goodsid = "";
	public String projectid = "";
	public String imageurl="";
	public String url="";
	public int type = 0;

	/**
	 * 获取列表 Post
	 * 
	 */
	public static ArrayList<Advertising> GetAdvertising() {

		String url = "http://" + iq_common.subweb+"/phoneserver/getProjectTGL";
		// Stays null when building or posting the request throws. Callers must handle this
		// separately from the empty list that parseArray returns.
		ArrayList<Advertising> list = null;
		try {
			String key = iq_common.getKey();
			JSONObject jsonObject = new JSONObject();
			// The request always asks for the first page of 10 entries, with phonetype 1.
			jsonObject.put("pagenumber", 1);
			jsonObject.put("pagesize", 10);
			jsonObject.put("phonetype", 1);
			jsonObject.put("key", key);
			String jsstr = jsonObject.toString();
			PostData postdata = new PostData();
			list=  parseArray(postdata.Post(jsstr, url));
		} catch (Exception ex) {
			Utility.WriteLog(TAG, "get  Advertising error:" + ex.toString());

		}
		return list;
	}

	/**
	 * 解析JSON数据为对象集合
	 * 
	 * @param jsonStr
	 * @return ArrayList<Advertising>
	 */
	public static ArrayList<Advertising> parseArray(String jsonStr) {
		// Returns an empty list when flag is false, missing, or the text is not valid JSON. If a
		// field is missing partway through, the entries read before it are kept and the rest are
		// dropped.
		ArrayList<Advertising> list = new ArrayList<Advertising>();
		Utility.WriteLog(TAG, "xt-json" + jsonStr); 
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			boolean flag = jsonObject.getBoolean("flag");
			
			if (flag) {
				JSONArray jsonArray = jsonObject.getJSONArray("list"); 
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject2 = (JSONObject) jsonArray.opt(i);
					Advertising doc = new Advertising();
					doc.userid = jsonObject2.getString("userid");
					doc.name = jsonObject2.getString("name");
					doc.goodsid = jsonObject2.getString("goodsid");
					doc.projectid = jsonObject2.getString("projectid");
					doc.imageurl = jsonObject2.getString("imageurl");					
					doc.url = jsonObject2.getString("url");
					// type is read as an int, so a non-numeric value ends parsing at this entry.
					doc.type = jsonObject2.getInt("type");
					list.add(doc);
				}
			}
		} catch (JSONException e) {
			Utility.WriteLog(TAG, "xt-json" + e.toString());
			e.printStackTrace();
		}
		return list;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}

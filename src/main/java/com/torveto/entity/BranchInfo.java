/*
 * Requests one shop's details from the Tbshopbyid endpoint and reads three top-level fields of the
 * reply into a BranchInfo. GetBranchInfo posts the shop id and a key from iq_common through
 * PostData, and parseArray reads the reply.
 */
package com.torveto.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.torveto.util.PostData;
import com.torveto.util.Utility;
import com.torveto.util.iq_common;

import org.json.JSONException;
import org.json.JSONObject;

public class BranchInfo implements Parcelable {
	public static String TAG = "BranchInfo";
	public  long  _id = 0;
	public  String  taobaoimage="";
	public  String  taobaobrief="";
	public  String  taobaourl="";
	/**
	 * 获取商家信息 Post
	 * 
	 * @param shopid
	 */
	public static BranchInfo GetBranchInfo(String shopid) {

		String url = "http://" + iq_common.subweb+"/phoneserver/Tbshopbyid";
		// Stays null only if the request throws. Once a reply arrives, a BranchInfo is always
		// returned.
		BranchInfo list = null;
		try { 
			String key = iq_common.getKey(); 
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("shopid", shopid);
			jsonObject.put("key", key);  
			String jsstr = jsonObject.toString();
			
			PostData postdata = new PostData();
			list=  parseArray(postdata.Post(jsstr, url));
		} catch (Exception ex) {
			Utility.WriteLog(TAG, "get GetBranchInfo error:" + ex.toString()); 
		}
		return list;
	}

	/**
	 * 解析JSON数据为对象
	 * 
	 * @param jsonStr
	 * @return BranchInfo
	 */
	public static BranchInfo parseArray(String jsonStr) {
		// Fields start as empty strings, so a false flag or bad JSON gives an object with empty
		// fields. A field missing partway leaves the fields read before it filled, in the order
		// brief, image, url.
		BranchInfo doc = new BranchInfo();
		Utility.WriteLog(TAG, "xt-json" + jsonStr); 
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			boolean flag = jsonObject.getBoolean("flag");
			
			if (flag) { 
					doc.taobaobrief = jsonObject.getString("taobaobrief");
					doc.taobaoimage = jsonObject.getString("taobaoimage");
					doc.taobaourl = jsonObject.getString("taobaourl"); 
			}
		} catch (JSONException e) {
			Utility.WriteLog(TAG, "xt-json" + e.toString());
			e.printStackTrace();
		}
		return doc;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}

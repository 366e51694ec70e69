/*
 * Asks the server's list_Branch endpoint for one page of branches around a position or in a city,
 * and parses the reply into Branch objects with their paging and point data. GetBranchList signs
 * the request with a key derived from the current hour, posts it through PostData and passes the
 * reply to parseArray. Each parsed branch hands its paging info to Pager.parseArray and its point
 * array to point.parseArray.
 */
package com.torveto.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.torveto.util.PostData;
import com.torveto.util.Utility;
import com.torveto.util.iq_common;
import com.torveto.util.iqsecurt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Branch implements Parcelable {
	public static String TAG = "Branch";
	public  long  _id = 0;
	public  String  branchid="";
	public  String  branchname="";
	public  String  shopdetail="";
	public  String  phone="";
	public  String  imageurl="";
	public  String  lon="";
	public  String  lat="";
	public  String  address="";
	public  Pager  pager;
	public  ArrayList<point> sPoint;

	/**
	 * 获取商家列表 Post
	 * 
	 * @param subWeb
	 * @param shopid
	 * @param cityid
	 * @param lat
	 * @param lon
	 * @param radio
	 * @param pagenumber
	 * @param pagesize
	 */
	public static ArrayList<Branch> GetBranchList(String subWeb, String shopid,String cityid, String lat,
			String lon,String radio,int pagenumber,int pagesize) {

		String url = "http://" + iq_common.subweb+"/phoneserver/list_Branch";
		// Stays null if building the key, the request or the post throws. parseArray itself
		// returns an empty list rather than null.
		ArrayList<Branch> list = null;
		try {
			// The key comes from the time cut to the hour. For example, 14:05 and 14:59 on the
			// same day give the same string and so the same key, while 15:00 gives a new one.
			SimpleDateFormat smdate = new SimpleDateFormat("yyyy-MM-dd HH");
			Date date = new Date();
			String dateStr= smdate.format(date);
			iqsecurt is = new iqsecurt();
			String key = is.getEncryptData(dateStr);
			JSONObject jsonObject = new JSONObject();
			// lat, lon and radio are sent as the strings given, together with the caller's page
			// number and page size.
			jsonObject.put("shopid", shopid);
			jsonObject.put("cityid", cityid);
			jsonObject.put("lat", lat);
			jsonObject.put("lon", lon);
			jsonObject.put("radio", radio);
			jsonObject.put("pagenumber", pagenumber);
			jsonObject.put("pagesize", pagesize);
			jsonObject.put("key", key);  
			String jsstr = jsonObject.toString();
			
			PostData postdata = new PostData();
			list=  parseArray(postdata.Post(jsstr, url));
		} catch (Exception ex) {
			Utility.WriteLog(TAG, "get shoplist error:" + ex.toString());

		}
		return list;
	}

	/**
	 * 解析JSON数据为对象集合
	 * 
	 * @param jsonStr
	 * @return ArrayList<Branch>
	 */
	public static ArrayList<Branch> parseArray(String jsonStr) {
		// Returns an empty list when flag is false or the reply is not JSON. A missing field or
		// point array stops the loop and keeps only the branches added before it.
		ArrayList<Branch> list = new ArrayList<Branch>();
		Utility.WriteLog(TAG, "xt-json" + jsonStr); 
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			boolean flag = jsonObject.getBoolean("flag");
			
			if (flag) {
				JSONArray jsonArray = jsonObject.getJSONArray("branchs"); 
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject2 = (JSONObject) jsonArray.opt(i);
					Branch doc = new Branch();
					doc.branchid = jsonObject2.getString("branchid");
					doc.branchname = jsonObject2.getString("branchname");
					doc.address = jsonObject2.getString("address");
					doc.imageurl = jsonObject2.getString("imageurl");					
					doc.lat = jsonObject2.getString("lat");
					doc.lon = jsonObject2.getString("lon");
					doc.phone = jsonObject2.getString("phone");
					// Pager is parsed from the whole reply text, not from this branch's object, so
					// every branch in one reply gets its paging values from the same top-level
					// data.
					doc.pager = Pager.parseArray(jsonStr);
					// Throws JSONException when the branch has no point array, which ends the loop
					// at this branch.
					doc.sPoint = point.parseArray(jsonObject2.getJSONArray("point"));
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

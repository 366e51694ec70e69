/*
 * Fetches shop listings from the phone server and turns the JSON replies into BranchUser objects.
 * Each static fetch method builds a JSON body with its filters and a key, logs it, posts it
 * through PostData to an endpoint under iq_common.subweb, and passes the reply string to
 * parseArray or parseArrayShopList. The fetch methods return null when building or posting throws.
 * The parsers return an empty list when the flag is false or the reply is malformed, so callers
 * must handle both null and empty.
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

public class BranchUser implements Parcelable
{
	public static String TAG="BranchUser";

	public long _id =0;
	public Pager pager;
	public String shopid="";
	public String shopname="";
	public String shopdeatil="";
	public String imageurl="";
	public int GoodsCount=0;
	public ArrayList<point> pointlist;
	/**
	 * 是否收藏
	 */
	public boolean isFaved=false;
	/**
	 * 生活资讯新闻条数
	 */
	public int renewCount=0;

	/**
	 * All filter, location, paging and sort values are sent as the strings given. The subWeb
	 * argument is not read; the host always comes from iq_common.subweb.
	 */
	public static ArrayList<BranchUser> getShopsList(String subWeb,String shopname,String shopid,String cityid,String cityflag,String districtid,
			String bussdistrictid,String firstnodeid,String secondnodeid,String keyworld,String lat,String lon,String radio,
			String pagenumber,String pagesize,String sorttype)
	{


		ArrayList<BranchUser> list=null;
		try{
			String url="http://"+iq_common.subweb + "/phoneserver/list_Tbuser";
			String key =iq_common.getKey();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("shopname",shopname);
			jsonObject.put("shopid",shopid);
			jsonObject.put("cityid",cityid);
			jsonObject.put("cityflag",cityflag);
			jsonObject.put("districtid",districtid);
			jsonObject.put("bussdistrictid",bussdistrictid);
			jsonObject.put("firstnodeid",firstnodeid);
			jsonObject.put("secondnodeid",secondnodeid);
			jsonObject.put("keyworld",keyworld);
			jsonObject.put("lat",lat);
			jsonObject.put("lon",lon);
			jsonObject.put("radio",radio);
			jsonObject.put("pagenumber",pagenumber);
			jsonObject.put("pagesize",pagesize);
			jsonObject.put("sorttype",sorttype);
			jsonObject.put("key",key);
			String jsstr = jsonObject.toString();
			Utility.WriteLog(TAG, "request json string is :" + jsstr);
			PostData postdata = new PostData();
			// If Post throws, list stays null and the exception is only logged. So null means the
			// request failed, while an empty list means the server answered with a false flag or
			// no shops.
			list = parseArray(postdata.Post(jsstr, url));
		}
		catch(Exception ex)
		{
			Utility.WriteLog(TAG, "get BranchUser error:" + ex.toString());
		}
		return list;
	}


	/**
	 * This search is narrower: shop name, numeric paging and sort. It parses with
	 * parseArrayShopList, so its results never carry detail text or a news count.
	 */
	public static ArrayList<BranchUser> listShop(String shopname,int pagenumber,int pagesize,int sort)
	{


		ArrayList<BranchUser> list=null;
		try{
			String url="http://"+iq_common.subweb + "/phoneserver/getTbuserList";
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("key",iq_common.getKey());
			jsonObject.put("shopname", shopname);
			jsonObject.put("sort", sort);
			jsonObject.put("pagenumber", pagenumber);
			jsonObject.put("pagesize", pagesize);
			String jsstr = jsonObject.toString();
			Utility.WriteLog(TAG, "request json string is :" + jsstr);
			PostData postdata = new PostData();
			list = parseArrayShopList(postdata.Post(jsstr, url));
		}
		catch(Exception ex)
		{
			Utility.WriteLog(TAG, "get BranchUser error:" + ex.toString());
		}
		return list;
	}

	public static ArrayList<BranchUser> getFavShopsList(String phoneuserid,String type,int pagenumber,int pagesize) {
		ArrayList<BranchUser> list = null;
		try {
			// This key is not from iq_common.getKey. It is the current local time truncated to the
			// hour with this pattern and then encrypted, so its value changes at each new hour.
			SimpleDateFormat smdate = new SimpleDateFormat("yyyy-MM-dd HH");
			java.util.Date date = new Date();
			String dateStr = smdate.format(date);
			String url = "http://" + iq_common.subweb + "/phoneserver/list_myCollections";
			iqsecurt is = new iqsecurt();
			String key = is.getEncryptData(dateStr);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("phoneuserid", phoneuserid);
			jsonObject.put("type", type);
			jsonObject.put("pagenumber", pagenumber);
			jsonObject.put("pagesize", pagesize);
			jsonObject.put("key", key);
			String jsstr = jsonObject.toString();
			Utility.WriteLog(TAG, "request json string is :" + jsstr);
			PostData postdata = new PostData();
			// Favourites replies go through parseArray, so every entry must also include
			// shopdeatil and newsnum.
			list = parseArray(postdata.Post(jsstr, url));
		} catch (Exception ex) {
			Utility.WriteLog(TAG, "get BranchUser error:" + ex.toString());
		}
		return list;
	}

	/**
	 * The shop array is read only when flag is true. A missing required key throws JSONException,
	 * which ends the loop; shops added before that point are kept and returned.
	 */
	public static ArrayList<BranchUser> parseArray(String jsonStr){
		ArrayList<BranchUser> arrayList = new ArrayList<BranchUser>();
		Utility.WriteLog(TAG, "xt-json" + jsonStr);
		JSONObject obj= null;
		try {
			obj = new JSONObject(jsonStr);
			boolean flag= obj.getBoolean("flag");
			if(flag){
				JSONArray ja=obj.getJSONArray("shop");
				for(int i=0;i<ja.length();i++)
			{
				// If an element is not a JSONObject, the cast throws ClassCastException. This
				// method does not catch it, so it reaches the fetch method's catch-all, which
				// returns null.
				JSONObject jo=(JSONObject)ja.opt(i);
				BranchUser doc=new BranchUser();
				doc.imageurl=jo.getString("imageurl");
				doc.shopdeatil = jo.getString("shopdeatil");
				doc.shopid=jo.getString("shopid");
				doc.shopname=jo.getString("shopname");
				// Each shop's pager is parsed from the whole reply string, not from its own entry.
				doc.pager = Pager.parseArray(jsonStr);
				// getInt accepts a number or a numeric string; any other value throws and stops
				// parsing.
				doc.renewCount=jo.getInt("newsnum");
				arrayList.add(doc);
			}
			}
		} catch (JSONException e) {
			Utility.WriteLog(TAG, "xt-json"+ e.toString());
			e.printStackTrace();
		}
		return arrayList;
	}

	/**
	 * This mirrors parseArray but reads only imageurl, shopid and shopname. shopdeatil and
	 * renewCount keep their defaults.
	 */
	public static ArrayList<BranchUser> parseArrayShopList(String jsonStr) {
		ArrayList<BranchUser> arrayList = new ArrayList<BranchUser>();
		Utility.WriteLog(TAG, "xt-json" + jsonStr);
		JSONObject obj= null;
		try {
			obj = new JSONObject(jsonStr);
			boolean flag= obj.getBoolean("flag");
			if(flag){
				JSONArray ja=obj.getJSONArray("shop");
				for(int i=0;i<ja.length();i++) {
					JSONObject jo=(JSONObject)ja.opt(i);
					BranchUser doc=new BranchUser();
					doc.imageurl=jo.getString("imageurl");
					doc.shopid=jo.getString("shopid");
					doc.shopname=jo.getString("shopname");
					doc.pager = Pager.parseArray(jsonStr);
					arrayList.add(doc);
				}
			}
		} catch (JSONException e) {
			Utility.WriteLog(TAG, "xt-json"+ e.toString());
			e.printStackTrace();
		}
		return arrayList;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {

	}
}

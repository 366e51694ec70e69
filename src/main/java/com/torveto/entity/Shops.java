/*
 * Represents one wifi listing entry and fetches pages of them. getShopsList posts city, date,
 * paging values and iq_common.getKey() to list_wifilist. parseArray then turns the reply's "wifis"
 * array into Shops objects when the top-level flag is true.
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

public class Shops implements Parcelable{
	
	static String TAG = "Shops";
	public  long _id = 0;
	public  String UserID = "";
	public  String UserName = "";
	public  String BranchID = "";
	public  String BranchName = "";
	/**
	 * Defaults to "0" and is never set by parseArray.
	 */
	public  String MAC = "0";
	public  String SSID = "";
	public  String DBM = "";
	public  String DateTime = "";
	public int flag=1;
	public int integral=0;
	public int iflag=0;
	//1包间 0正常的热点
	public int isRoom=1;
	public Pager pager;
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		
	}
	/**
	 * Unlike Goods.getGoodsList, pagenumber and pagesize are sent as JSON numbers here. Null is
	 * returned only when building or sending the request throws.
	 */
	public static ArrayList<Shops> getShopsList(String cityid,String date,int pagenumber,int pagesize) {
		ArrayList<Shops> mShopsList = null;
		try {
			String url = "http://" + iq_common.subweb + "/phoneserver/list_wifilist";
			String key = iq_common.getKey();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("cityid", cityid);
			jsonObject.put("date", date);
			jsonObject.put("pagenumber", pagenumber);
			jsonObject.put("pagesize", pagesize);
			jsonObject.put("key", key);
			String jsstr = jsonObject.toString();
			PostData postdata = new PostData();
			String response = postdata.Post(jsstr, url);
			mShopsList = parseArray(response);
		} catch (Exception ex) {
			Utility.WriteLog(TAG, "get shoplist error:" + ex.toString());
		}
		return mShopsList;
	}
	/**
	 * 获取商户列表
	 * */
	public static ArrayList<Shops> parseArray(String jsonStr){
		// Returns an empty list on a false flag. An entry missing any key ends the loop, and
		// entries already added are kept. pager is never set here.
		ArrayList<Shops> ShopList = new ArrayList<Shops>();
		Utility.WriteLog(TAG, "xt-json" + jsonStr);
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			boolean flag = jsonObject.getBoolean("flag");

			if (flag) {
				JSONArray jsonArray = jsonObject.getJSONArray("wifis");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject ShopItem = (JSONObject) jsonArray.opt(i);
					Shops entityshop = new Shops();
					entityshop.UserID = ShopItem.getString("userid");
					// UserName comes from the key "compony"; BranchID is not read.
					entityshop.UserName = ShopItem.getString("compony");
					entityshop.BranchName = ShopItem.getString("branchname");
					entityshop.SSID = ShopItem.getString("ssid");
					// flag and iflag both come from the same "flag" key, so after parsing they are
					// equal even though their defaults are 1 and 0.
					entityshop.flag=ShopItem.getInt("flag");
					entityshop.iflag=ShopItem.getInt("flag");
					entityshop.integral = ShopItem.getInt("integral");
					entityshop.DBM=ShopItem.getString("dbm");
					entityshop.DateTime=ShopItem.getString("datetime");
					// Read from the key "isrom"; an entry without it ends the loop like any other
					// missing key.
					entityshop.isRoom=ShopItem.getInt("isrom");
					ShopList.add(entityshop);
				}
			}
		} catch (JSONException e) {
			Utility.WriteLog(TAG, "xt-json" + e.toString());
			e.printStackTrace();
		}
		return ShopList;
	}


}

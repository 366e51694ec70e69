/*
 * Models one goods item and bundles the network calls that load goods data. Each static fetch
 * method builds a JSON body from its arguments plus iq_common.getKey(). It posts that body with
 * PostData to a path under iq_common.subweb and passes the raw reply to the matching parse method.
 * Every parser first reads a top-level boolean "flag" and builds objects only when it is true.
 * Fetch methods catch any Exception, log it and return null. On bad input the list parsers return
 * a list, the single-object parsers return null, and the buy-url parser returns an empty string.
 */
package com.torveto.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.torveto.util.PostData;
import com.torveto.util.Utility;
import com.torveto.util.iq_common;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Goods implements Parcelable {
	/**
	 * Log tag shared by every method here; the parsers also log the full raw response under it.
	 */
	private static String TAG = "goods";
	public long _id = 0;
	public String goodsid = "";
	public int fendiancnt = 0;
	public int totalfendiancnt = 0;
	public String goodsname = "";
	public String SecondNodeID = "";
	public String detail = "";
	public String shopID = "";
	public String shopName = "";
	public String imageurl = "";
	public int SaveType = 0;
	/**
	 * Starts at the construction time of the object; none of the parsers here assign it.
	 */
	public Date ViewTime = new Date();
	/**
	 * Filled by all three goods parsers from the response key "youhuiprice".
	 */
	public String YouHuiICode = "";
	public String starttime = "";
	public String endtime = "";
	// 有多数份
	public int GoodsCount = 0;
	// 已使用份数
	public int UseTimes = 0;
	public int IssueNumber = 0;
	public int realUseTimes = 0;
	public String AdvertisingImage = "";
	public String CompanyImage = "";
	/**
	 * Defaults to 1 for new objects. The list parsers require "goodstype" in each item, while
	 * parseArrayGoodsDetail falls back to 7 when it is absent.
	 */
	public int goodstype = 1;
	public String goodsbrief = "";
	public String buyurl = "";
	// 是否新品0否1是
	public int newsgoods = 0;

	public String taobaoid = "";
	/**
	 * Read from the key "goodslable" and left as "" when an item does not carry it.
	 */
	public String lable = "";
	/**
	 * Set only by the list parsers, and each item gets its own Pager parsed from the whole
	 * response. All items of one page therefore hold equal paging values, and the field stays null
	 * on detail results.
	 */
	public Pager pager;

	public int width = 0;
	public int height = 0;
	/**
	 * Filled by parseArray only when an item has a "point" array; otherwise it stays null, so
	 * readers must check before iterating.
	 */
	public ArrayList<point> sPoint;

	/**
	 * Posts the listing request and parses the reply with parseArray. Paging and sort values
	 * travel as JSON strings, exactly as passed. The result is null when building or sending the
	 * request throws, and otherwise a list that is empty when the server answers with flag false.
	 */
	public static ArrayList<Goods> getGoodsList(String shopid, String cityid,
			String branchid, String pagenumber, String pagesize,
			String sorttype, String customid) {
		// Starting at null lets a failed request be told apart from the empty list that parseArray
		// returns.
		ArrayList<Goods> mGoodsList = null;
		String url = "http://" + iq_common.subweb + "/phoneserver/list_Goods";
		try {
			// A key is fetched for each request and sent alongside the other fields.
			String key = iq_common.getKey();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("shopid", shopid);
			jsonObject.put("cityid", "");
			jsonObject.put("branchid", branchid);
			jsonObject.put("pagenumber", pagenumber);
			jsonObject.put("pagesize", pagesize);
			jsonObject.put("sorttype", sorttype);
			jsonObject.put("customid", customid);
			jsonObject.put("key", key);
			String jsstr = jsonObject.toString();
			PostData postdata = new PostData();
			// Post returns the reply body as a string, so this thread waits for the server before
			// parsing.
			String response = postdata.Post(jsstr, url);
			mGoodsList = parseArray(response);
		} catch (Exception ex) {
			Utility.WriteLog(TAG, "get shoplist error:" + ex.toString());
		}
		return mGoodsList;
	}

	/**
	 * Same flow as getGoodsList but against list_Goodsbyrandom, and parsed with parseArrayListAll,
	 * which also requires "shopid" and "shopname" on every item.
	 */
	public static ArrayList<Goods> getGoodsAllList(String pagenumber,
			String pagesize, String sale, String customid) {
		ArrayList<Goods> mGoodsList = null;
		String url = "http://" + iq_common.subweb
				+ "/phoneserver/list_Goodsbyrandom";
		try {
			String key = iq_common.getKey();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("pagenumber", pagenumber);
			jsonObject.put("pagesize", pagesize);
			jsonObject.put("sale", 1);
			jsonObject.put("customid", customid);
			jsonObject.put("key", key);
			String jsstr = jsonObject.toString();
			PostData postdata = new PostData();
			String response = postdata.Post(jsstr, url);
			mGoodsList = parseArrayListAll(response);
		} catch (Exception ex) {
			Utility.WriteLog(TAG, "get shoplist error:" + ex.toString());
		}
		return mGoodsList;
	}

	/**
	 * Reports a share of one goods item. The result is null on request or JSON failure; otherwise
	 * it carries the server flag and, when that flag is true, the "integral" text in msg.
	 */
	public static result getGoodsShare(String phoneid, String goodsid) {
		result share = null;
		String url = "http://" + iq_common.subweb + "/phoneserver/UserShare";
		try {
			String key = iq_common.getKey();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("phoneid", phoneid);
			jsonObject.put("goodsid", goodsid);
			jsonObject.put("key", key);
			String jsstr = jsonObject.toString();
			PostData postdata = new PostData();
			String response = postdata.Post(jsstr, url);
			share = parseShareGoods(response);
		} catch (Exception ex) {
			Utility.WriteLog(TAG, "get shoplist error:" + ex.toString());
		}
		return share;
	}

	/**
	 * Sends a scanned barcode for a goods item. Null comes back both on failure and when the
	 * server flag is false, so the return value alone cannot tell those apart.
	 */
	public static result getGoodsScan(String goodsid, String phoneid,
			String barcode) {
		result mgetBarcode = null;
		String url = "http://" + iq_common.subweb
				+ "/phoneserver/getScanning";
		try {
			String key = iq_common.getKey();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("goodsid", goodsid);
			jsonObject.put("phoneid", phoneid);
			jsonObject.put("barcode", barcode);
			jsonObject.put("key", key);
			String jsstr = jsonObject.toString();
			PostData postdata = new PostData();
			String response = postdata.Post(jsstr, url);
			mgetBarcode = parseArraygetBarcode(response);

		} catch (Exception ex) {
			Utility.WriteLog(TAG, "get shoplist error:" + ex.toString());
		}

		return mgetBarcode;
	}

	/**
	 * Loads one goods item; null means the request failed, the flag was false, or a required key
	 * was missing from the reply.
	 */
	public static Goods getGoodsDetail(String goodsid) {
		Goods goods = null;
		String url = "http://" + iq_common.subweb
				+ "/phoneserver/getGoodsdetail";
		try {
			String key = iq_common.getKey();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("goodsid", goodsid);
			jsonObject.put("key", key);
			String jsstr = jsonObject.toString();
			PostData postdata = new PostData();
			String response = postdata.Post(jsstr, url);
			goods = parseArrayGoodsDetail(response);

		} catch (Exception ex) {
			Utility.WriteLog(TAG, "get shoplist error:" + ex.toString());
		}
		return goods;
	}

	/**
	 * Returns null only when building or sending the request throws. A false flag or an unparsable
	 * reply yields "" from parseArrayGoodsBuyurl, so callers should check for both.
	 */
	public static String getGoodsBuyUrl(String goodsid, String phoneid) {
		String buyurl = null;
		String url = "http://" + iq_common.subweb
				+ "/phoneserver/goods_BuyUrl";
		try {
			String key = iq_common.getKey();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("goodsid", goodsid);
			jsonObject.put("phoneid", phoneid);
			jsonObject.put("key", key);
			String jsstr = jsonObject.toString();
			PostData postdata = new PostData();
			String response = postdata.Post(jsstr, url);
			buyurl = parseArrayGoodsBuyurl(response);

		} catch (Exception ex) {
			Utility.WriteLog(TAG,
					"get goods_BuyUrl error:" + ex.toString());
		}
		return buyurl;
	}

	/**
	 * Same reply format and parser as getGoodsBuyUrl, but the lookup is keyed by taobaoid against
	 * a different path.
	 */
	public static String getGoodsBuyUrlwithTaobaoid(String taobaoid,
			String phoneid) {
		String buyurl = null;
		String url = "http://" + iq_common.subweb
				+ "/phoneserver/getTaobaokeURL";
		try {
			String key = iq_common.getKey();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("taobaoid", taobaoid);
			jsonObject.put("phoneid", phoneid);
			jsonObject.put("key", key);
			String jsstr = jsonObject.toString();
			PostData postdata = new PostData();
			String response = postdata.Post(jsstr, url);
			buyurl = parseArrayGoodsBuyurl(response);

		} catch (Exception ex) {
			Utility.WriteLog(TAG,
					"get goods_BuyUrl error:" + ex.toString());
		}
		return buyurl;
	}

	/**
	 * Requests a code for a goods item and also sends imei and phoneid; parseArrayYouhuicode
	 * decides when the result is null or partly filled.
	 */
	public static youhuiCode getYouHuiCode(String goodsid, String imei,
			String phoneid) {
		youhuiCode youhui = null;
		String url = "http://" + iq_common.subweb
				+ "/phoneserver/get_YouHui";
		try {
			String key = iq_common.getKey();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("goodsid", goodsid);
			jsonObject.put("imei", imei);
			jsonObject.put("phoneid", phoneid);
			jsonObject.put("key", key);
			String jsstr = jsonObject.toString();
			PostData postdata = new PostData();
			String response = postdata.Post(jsstr, url);
			youhui = parseArrayYouhuicode(response);

		} catch (Exception ex) {
			Utility.WriteLog(TAG, "get shoplist error:" + ex.toString());
		}
		return youhui;
	}

	/**
	 * Zero tells the Parcelable contract that the flattened form holds no special objects such as
	 * file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {

	}

	/**
	 * 识别二维码
	 * */
	public static result parseArraygetBarcode(String jsonStr) {
		// Example: {"flag":true,"outresult":1,"integral":"5"} gives outresult 1 and msg "5". With
		// outresult 2, msg becomes "", and with flag false the method returns null.
		result result = null;
		try {
			Utility.WriteLog(TAG, "scaning responsedata:" + jsonStr);
			JSONObject jsonobject = new JSONObject(jsonStr);
			// A missing "flag" key throws here, and the catch turns that into a null result.
			boolean flag = jsonobject.getBoolean("flag");
			if (flag) {
				result = new result();
				result.outresult = jsonobject.getInt("outresult");
				if (result.outresult == 1) {
					result.msg = jsonobject.getString("integral");
				} else {
					result.msg = "";
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * 分享成功后增加积分
	 * */
	public static result parseShareGoods(String jsonStr) {
		result result = null;
		try {
			Utility.WriteLog(TAG, "share responsedata:" + jsonStr);
			JSONObject jsonobject = new JSONObject(jsonStr);
			boolean flag = jsonobject.getBoolean("flag");
			// Unlike the barcode parser, a result is created whenever the reply parses. A non-null
			// result with flag false therefore means the server declined, not that the reply was
			// unreadable.
			result = new result();
			result.flag = flag;
			if (flag) {
				result.msg = jsonobject.getString("integral");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/***
	 * 获得优惠码
	 */
	public static youhuiCode parseArrayYouhuicode(String jsonStr) {
		youhuiCode youHui = null;
		try {
			JSONObject jsonobject = new JSONObject(jsonStr);
			boolean flag = jsonobject.getBoolean("flag");
			// When outresult is anything other than 1, code and integral keep the defaults of
			// youhuiCode. A missing key after the object is created still makes the whole return
			// null through the catch.
			if (flag) {
				youHui = new youhuiCode();
				youHui.outresult = jsonobject.getInt("outresult");
				if (youHui.outresult == 1) {
					youHui.code = jsonobject.getString("youhuicode");
					youHui.integral = jsonobject.getInt("integral");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			youHui = null;
		}
		return youHui;
	}

	/**
	 * 获得商品购买链接
	 */
	public static String parseArrayGoodsBuyurl(String jsonStr) {
		// "" is returned both for a false flag and for unparsable JSON, since the catch only
		// prints the trace.
		String buyurl = "";
		try {
			JSONObject jsonobject = new JSONObject(jsonStr);
			boolean flag = jsonobject.getBoolean("flag");
			if (flag) {
				buyurl = jsonobject.getString("buyurl");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return buyurl;
	}

	/**
	 * goodsname, goodsid, imageurl, goodsbrief, youhuiprice, starttime, endtime, width, height and
	 * newsgoods are all required. Missing any one throws, and the catch returns null rather than a
	 * half-filled object.
	 */
	public static Goods parseArrayGoodsDetail(String jsonStr) {
		Goods goods = null;
		try {
			JSONObject jsonobject = new JSONObject(jsonStr);
			boolean flag = jsonobject.getBoolean("flag");
			if (flag) {
				goods = new Goods();
				goods.goodsname = jsonobject.getString("goodsname");
				goods.goodsid = jsonobject.getString("goodsid");
				// Only this parser tolerates a missing goodstype, substituting 7.
				if (jsonobject.has("goodstype"))
					goods.goodstype = jsonobject.getInt("goodstype");
				else
					goods.goodstype = 7;
				if (jsonobject.has("shopid")) {
					goods.shopID = jsonobject.getString("shopid");
				}
				if (jsonobject.has("shopname")) {
					goods.shopName = jsonobject.getString("shopname");
				}
				goods.imageurl = jsonobject.getString("imageurl");
				goods.goodsbrief = jsonobject.getString("goodsbrief");
				goods.YouHuiICode = jsonobject.getString("youhuiprice");
				goods.starttime = jsonobject.getString("starttime");
				goods.endtime = jsonobject.getString("endtime");
				goods.width = jsonobject.getInt("width");
				goods.height = jsonobject.getInt("height");
				if (jsonobject.has("taobaoid")) {
					goods.taobaoid = jsonobject.getString("taobaoid");
				}
				if (jsonobject.has("goodslable")) {
					goods.lable = jsonobject.getString("goodslable");
				}
				goods.newsgoods = jsonobject.getInt("newsgoods");
			}

		} catch (JSONException e) {
			Utility.WriteLog(TAG, "error json:" + e.toString());
			e.printStackTrace();
			goods = null;
		}
		return goods;
	}

	/**
	 * 获取商品列表
	 * */
	public static ArrayList<Goods> parseArray(String jsonStr) {
		// The list exists before parsing, so the method never returns null. If an item lacks a
		// required key, the exception ends the loop and items already added are kept. For example,
		// with three items where the second has no "width", the list holds only the first.
		ArrayList<Goods> GoodsList = new ArrayList<Goods>();
		Utility.WriteLog(TAG, "xt-json" + jsonStr);
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			boolean flag = jsonObject.getBoolean("flag");

			if (flag) {
				JSONArray jsonArray = jsonObject.getJSONArray("goods");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject goodsItem = (JSONObject) jsonArray.opt(i);
					Goods entitygood = new Goods();
					entitygood.goodsname = goodsItem.getString("goodsname");
					entitygood.goodsid = goodsItem.getString("goodsid");
					entitygood.goodstype = goodsItem.getInt("goodstype");
					entitygood.imageurl = goodsItem.getString("imageurl");
					entitygood.goodsbrief = goodsItem.getString("goodsbrief");
					entitygood.YouHuiICode = goodsItem.getString("youhuiprice");
					entitygood.starttime = goodsItem.getString("starttime");
					entitygood.endtime = goodsItem.getString("endtime");
					entitygood.width = goodsItem.getInt("width");
					entitygood.height = goodsItem.getInt("height");
					if (goodsItem.has("shopid")) {
						entitygood.shopID = goodsItem.getString("shopid");
					}
					if (goodsItem.has("shopname")) {
						entitygood.shopName = goodsItem.getString("shopname");
					}
					if (goodsItem.has("taobaoid")) {
						entitygood.taobaoid = goodsItem.getString("taobaoid");
					}
					if (goodsItem.has("goodslable")) {
						entitygood.lable = goodsItem.getString("goodslable");
					}
					entitygood.newsgoods = goodsItem.getInt("newsgoods");
					// Re-parses the entire response string for each item to build its Pager, and
					// logs the raw reply once more each time.
					entitygood.pager = Pager.parseArray(jsonStr);
					// "point" is optional and is handed to point.parseArray as a JSON array.
					if (goodsItem.has("point")) {
						entitygood.sPoint = point
								.parseArray(goodsItem.getJSONArray("point"));
					}
					GoodsList.add(entitygood);
				}
			}
		} catch (JSONException e) {
			Utility.WriteLog(TAG, "xt-json" + e.toString());
			e.printStackTrace();
		}
		return GoodsList;
	}

	/**
	 * 获取商品列表
	 * */
	public static ArrayList<Goods> parseArrayListAll(String jsonStr) {
		// Matches parseArray except in three ways. "shopid" and "shopname" are required here,
		// width and height are read after them, and "point" is never read, so sPoint stays null.
		ArrayList<Goods> GoodsList = new ArrayList<Goods>();
		Utility.WriteLog(TAG, "xt-json" + jsonStr);
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			boolean flag = jsonObject.getBoolean("flag");

			if (flag) {
				JSONArray jsonArray = jsonObject.getJSONArray("goods");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject goodsItem = (JSONObject) jsonArray.opt(i);
					Goods entitygood = new Goods();
					entitygood.goodsname = goodsItem.getString("goodsname");
					entitygood.goodsid = goodsItem.getString("goodsid");
					entitygood.goodstype = goodsItem.getInt("goodstype");
					entitygood.imageurl = goodsItem.getString("imageurl");
					entitygood.goodsbrief = goodsItem.getString("goodsbrief");
					entitygood.YouHuiICode = goodsItem.getString("youhuiprice");
					entitygood.starttime = goodsItem.getString("starttime");
					entitygood.endtime = goodsItem.getString("endtime");
					entitygood.newsgoods = goodsItem.getInt("newsgoods");
					// Same per-item Pager construction as in parseArray, re-reading the full
					// response each time.
					entitygood.pager = Pager.parseArray(jsonStr);
					entitygood.shopID= goodsItem.getString("shopid");
					entitygood.shopName= goodsItem.getString("shopname");
					entitygood.width = goodsItem.getInt("width");
					entitygood.height = goodsItem.getInt("height");
					if (goodsItem.has("taobaoid")) {
						entitygood.taobaoid = goodsItem.getString("taobaoid");
					}
					if (goodsItem.has("goodslable")) {
						entitygood.lable = goodsItem.getString("goodslable");
					}
					GoodsList.add(entitygood);
				}
			}
		} catch (JSONException e) {
			Utility.WriteLog(TAG, "xt-json" + e.toString());
			e.printStackTrace();
		}
		return GoodsList;
	}
}

/*
 * Holds the four paging counters that list replies carry at their top level, beside the item
 * array.
 */
package com.torveto.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.torveto.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class Pager implements Parcelable {

	public int resultscount = 0;
	public int pagenumber = 0;
	public int pagesize = 0;
	public int pagecount = 0;
	public static String TAG = "Pager";

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {

	}

	private static final long serialVersionUID = 2L;

	/**
	 * Returns null when the flag is false or the text is not JSON. If the flag is true but a key
	 * is missing, the Pager built so far is still returned. Without "pagesize", for example,
	 * pagecount and pagenumber are set while pagesize and resultscount stay 0.
	 */
	public static Pager parseArray(String jsonStr) {
		Pager pager = null;
		Utility.WriteLog(TAG, "xt-json" + jsonStr);
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			boolean flag = jsonObject.getBoolean("flag");

			if (flag) {
				pager = new Pager();
				pager.pagecount = jsonObject.getInt("pagecount");
				pager.pagenumber = jsonObject.getInt("pagenumber");
				pager.pagesize = jsonObject.getInt("pagesize");
				pager.resultscount = jsonObject.getInt("resultscount");

			}
		} catch (JSONException e) {
			Utility.WriteLog(TAG, "xt-json" + e.toString());
			e.printStackTrace();
		}
		return pager;
	}



}

/*
 * Parses a JSON array of records into point objects, each holding the integer fields termid,
 * integral and termtypeid. Elements are read one at a time, so one bad element does not stop the
 * rest.
 */
package com.torveto.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.torveto.util.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class point implements Parcelable{
	private static final long serialVersionUID = 2L;
	public static String TAG="point";

	public point(){}
	public int termid=0;
	public int integral=0;
	public int termtypeid=0;
	/**
	 * An element missing termid, integral or termtypeid throws JSONException, which is logged, and
	 * that element is skipped. An empty array gives an empty list, never null.
	 */
	public static ArrayList<point> parseArray(JSONArray jsonarray){
		ArrayList<point> pointlist=new ArrayList<point>();
		for(int i=0;i<jsonarray.length();i++){
			try {
				JSONObject jsonObject=(JSONObject) jsonarray.opt(i);
				point doc=new point();
				doc.termid=jsonObject.getInt("termid");
				doc.integral=jsonObject.getInt("integral");
				doc.termtypeid=jsonObject.getInt("termtypeid");
				pointlist.add(doc);
			} catch (JSONException e) {
				Utility.WriteLog(TAG, "xt-json"+e.toString());
				e.printStackTrace();
			}
		}
		return pointlist;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}


}

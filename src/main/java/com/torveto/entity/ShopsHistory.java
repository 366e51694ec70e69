/*
 * Holds one shop visit record with start, end and remind times, filled field by field by its
 * users. flag starts at 0, unlike Shops where it starts at 1, and MAC starts as "0".
 */
package com.torveto.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ShopsHistory implements Parcelable{
	
	static String TAG = "ShopsHistory";
	public  long _id = 0;
	public  String UserID = "";
	public  String BranchID = "";
	public  String BranchName = "";
	public  String MAC = "0";
	public  String SSID = "";
	public  String DBM = "";
	public  String RemindTime = "";
	public  String StartTime = "";
	public  String EndTime = "";
	public int flag=0;
	public Pager pager;
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		
	}

}

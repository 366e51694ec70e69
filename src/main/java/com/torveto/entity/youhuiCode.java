/*
 * Holds a code string with two integer results, outresult and integral; integral starts at zero.
 */
package com.torveto.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class youhuiCode implements Parcelable {
    public String code;
    public int outresult;
	public int integral=0;
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}

}

/*
 * Server reply holder whose defaults of false, 0 and "" read as an unsuccessful, empty reply until
 * the fields are set.
 */
package com.torveto.entity;

import android.os.Parcel;
import android.os.Parcelable;

/** A server reply: success flag, numeric outcome, message, url and error text. */
public class result implements Parcelable {

	public boolean flag = false;
	public int outresult = 0;
	public String msg = "";
	public String url = "";
	public String error = "";

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}
}

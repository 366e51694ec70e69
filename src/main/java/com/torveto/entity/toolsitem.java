/*
 * Builds a list of name/value pairs from two string-array resources, pairing them by index.
 */
package com.torveto.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.torveto.R;

import java.util.ArrayList;

public class toolsitem implements Parcelable{
	public static String TAG="toolsitem";
	public toolsitem(){
		
	}
	public long _id=0;
	public String name="";
	public String value="";

	public static ArrayList<toolsitem> createToolsItemList(Context mcontext) {
		String[] name = mcontext.getResources().getStringArray(R.array.sortvaluetype);
		String[] values = mcontext.getResources().getStringArray(R.array.sortvalue);
		ArrayList<toolsitem> list=new ArrayList<toolsitem>();
		// The loop runs over the names, so the value array must be at least as long; extra values
		// are ignored. Example: three names and four values give three items.
		for(int i=0;i<name.length;i++){
			toolsitem it=new toolsitem();
			it.name=name[i];
			it.value=values[i];
			list.add(it);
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

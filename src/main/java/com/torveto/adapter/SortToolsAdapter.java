/*
 * Shows toolsitem entries as gallery cells labelled with their name. Each position's cell is
 * inflated once and the cached view is returned after that.
 */
package com.torveto.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torveto.R;
import com.torveto.entity.toolsitem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SortToolsAdapter extends ArrayAdapter<toolsitem> {	
	String TAG="SortToolsAdapter";
	/**
	 * Cells keyed by position and never cleared, so convertView is ignored and a renamed item that
	 * is already shown keeps its old text.
	 */
	@SuppressLint("UseSparseArrays")
	private  Map <Integer,View> viewMap=new HashMap<Integer,View>();
	private Activity _activity;	
	
	public SortToolsAdapter(Activity activity,List<toolsitem> list){		
		super(activity,0,list);		
		_activity=activity;
	}
	
	@Override
	public View getView(int position, View mview, ViewGroup parent) {
		View rowView = viewMap.get(position); 
		 if (rowView == null) {
			 LayoutInflater inflater =  ((Activity) getContext()).getLayoutInflater();		 
  			 rowView= inflater.inflate(R.layout.toolsgalleryitem, null);
  			toolsitem item=getItem(position);
  			TextView textview=(TextView)rowView.findViewById(R.id.toolsname);
  			textview.setText(item.name);
  			
  		
  			viewMap.put(position, rowView);
		 }
  		 
		return rowView;
	}
	
}

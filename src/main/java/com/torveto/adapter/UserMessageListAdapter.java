/*
 * Binds push messages to rows showing the message text and its time. Each position's row is built
 * once and cached in viewMap, and later calls return it unchanged.
 */
package com.torveto.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torveto.R;
import com.torveto.entity.pushmsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserMessageListAdapter extends ArrayAdapter<pushmsg> {
	
	Activity activity;
	/**
	 * Rows keyed by position and never cleared, so a message that changes after its row was built
	 * is not shown.
	 */
	private Map<Integer, View> viewMap = new HashMap<Integer, View>();
	
	String size;
	public UserMessageListAdapter(Activity activity,ArrayList<pushmsg> List) {
		super(activity, 0, List);	
		this.activity=activity;		
	}
	@Override
	public View getView(int position, View mview, ViewGroup parent) {
		 final View rowView = viewMap.get(position); 		  
	    	 if (rowView == null) {	    	
	    		 LayoutInflater inflater =  ((Activity) getContext()).getLayoutInflater();		 
	    			 final  View row= inflater.inflate(R.layout.user_message_list_row, null);
	    			 final  pushmsg msg=getItem(position);
	        			
	    		        final TextView textview=(TextView)row.findViewById(R.id.info);
	    		        	textview.setText(msg.msg);	        			
	    		        	// Marks the text view as selected, the state a TextView needs before
	    		        	// it can marquee-scroll when its layout asks for that.
	    		        	textview.setSelected(true);
	    		        	
	    		        TextView timeView=(TextView)row.findViewById(R.id.datetime);
	    		        	// datetime is shown as given, with no formatting.
	    		        	timeView.setText(msg.datetime);
	    		        	
	    		        	
	        			
		    			viewMap.put(position, row);
		    			return row;
			        		
	    	 }
	    	 return rowView;
		  }
}

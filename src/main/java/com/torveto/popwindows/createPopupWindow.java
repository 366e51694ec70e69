/*
 * Builds full-screen popups that close when tapped: each method inflates a layout into a
 * PopupWindow sized FILL_PARENT in both directions and makes a tap on the root RelativeLayout
 * dismiss it. The window is returned without being shown, so the caller must show it.
 */
package com.torveto.popwindows;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.torveto.R;

public class createPopupWindow
{
	public PopupWindow showCheckDetailRemind( final Activity activity)
	{
		LayoutInflater mLayoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflating with a null root discards the layout's own root layout params, so the
		// FILL_PARENT sizes given to the PopupWindow decide its size.
		View popunwindwow = mLayoutInflater.inflate(R.layout.checkdetail, null);

		final PopupWindow mPopupWindow = new PopupWindow(popunwindwow,
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);

		RelativeLayout checkdetail_layout = (RelativeLayout) popunwindwow
				.findViewById(R.id.checkdetail_layout);

		// The listener captures this call's final mPopupWindow, so a tap dismisses only the window
		// built here.
		checkdetail_layout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mPopupWindow.dismiss();

			}
		});
		return mPopupWindow;

	}

	public PopupWindow showAddShopsRemind( final Activity activity)
	{
		LayoutInflater mLayoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View popunwindwow = mLayoutInflater.inflate(R.layout.addshops, null);

		final PopupWindow mPopupWindow = new PopupWindow(popunwindwow,
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);

		RelativeLayout addshops_layout = (RelativeLayout) popunwindwow
				.findViewById(R.id.addshops_layout);

		// Same pattern as the check-detail popup: a tap anywhere on addshops_layout closes the
		// window returned below.
		addshops_layout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mPopupWindow.dismiss();

			}
		});
		return mPopupWindow;

	}

	
}

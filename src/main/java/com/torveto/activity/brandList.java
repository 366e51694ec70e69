/*
 * Shows one of two embedded child screens inside a single container: a sortable list or a brand
 * waterfall, both run through the ActivityGroup's local activity manager. onCreate builds the
 * layout and shows the list first, then wires a pop-out menu whose buttons pick the child screen,
 * set the title and store the sort code. The fields sortype and currentTag are shared by every
 * handler: showTabContent reads sortype when opening the list, and the reload button reopens the
 * last choice from currentTag. Back exits the whole app rather than returning to a previous
 * screen.
 */
package com.torveto.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torveto.R;
import com.torveto.animations.Pop_Animations;
import com.torveto.util.Global;
import com.torveto.util.iq_common;
import com.torveto.waterfall.BrandsWaterFall;

public class brandList extends ActivityGroup {
	RelativeLayout container;
	LinearLayout viewBtn,funtionlayout;
	Button titleback,hotleftbtn,hotrightbtn;
	TextView title,title_text;
	ImageButton refreshbtn;
	Context mcontext;
	Global global;
	CheckBox leftbtn,rightbtn;
	Drawable leftOff,rightOn,leftOn,rightOff;
	/**
	 * Sort code passed to the list child as the "sorttype" extra; it starts at 3, and the handlers
	 * that change it set only 2 or 3.
	 */
	int sortype=3;
	/**
	 * Index of the child screen to reopen on reload, 0 for the list and 1 for the waterfall.
	 */
	int currentTag=0;
	
	private RelativeLayout composerButtonsWrapper;
	private ImageView composerButtonsShowHideButtonIcon;
	private RelativeLayout composerButtonsShowHideButton;
	/**
	 * Whether the pop-out menu buttons are expanded; it starts false, so the first tap animates
	 * them in.
	 */
	private boolean areButtonsShowing ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getview must run first because it sets the content view and mcontext, which
		// setPopButton's findViewById calls and Pop_Animations.initOffset rely on.
		getview();
		setPopButton();
	}
	
	void setPopButton(){

		Pop_Animations.initOffset(mcontext);
		composerButtonsWrapper = (RelativeLayout) findViewById(R.id.composer_buttons_wrapper);
		composerButtonsShowHideButton = (RelativeLayout) findViewById(R.id.composer_buttons_show_hide_button);
		composerButtonsShowHideButtonIcon = (ImageView) findViewById(R.id.composer_buttons_show_hide_button_icon);
		
		composerButtonsShowHideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Expanding runs a 300 ms animation and turns the icon from 0 to -270 degrees;
				// collapsing reverses both, so the icon returns to its resting angle.
				if (!areButtonsShowing) {
					Pop_Animations.startAnimationsIn(composerButtonsWrapper, 300, false);
					composerButtonsShowHideButtonIcon.startAnimation(
							Pop_Animations.getRotateAnimation(0, -270, 300));
				} else {
					Pop_Animations.startAnimationsOut(composerButtonsWrapper, 300, false);
					composerButtonsShowHideButtonIcon.startAnimation(
							Pop_Animations.getRotateAnimation(-270, 0, 300));
				}
				areButtonsShowing = !areButtonsShowing ? true:false;
			}
		});
	
		
		// Every child of the wrapper gets this listener; a child whose id is not handled in the
		// switch only toggles the menu.
		for (int i = 0; i < composerButtonsWrapper.getChildCount(); i++) {
			composerButtonsWrapper.getChildAt(i).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View arg0) {
							
							// Button 2 shows the waterfall and leaves sortype as it is; buttons 3
							// and 4 show the list with sort 2 or 3 and set the matching title.
							// Case 4 runs on into the empty default, which only breaks.
							switch (arg0.getId()) {
							case R.id.composer_button_2:
								showTabContent(1, true,sortype);
								currentTag=1;
								title.setText(getString(R.string.ptitle2));
								break;
							case R.id.composer_button_3:
								sortype=2;
								showTabContent(0, true,sortype);
								title.setText(getString(R.string.ptitle3));
								currentTag=0;
								break;
							case R.id.composer_button_4:
								sortype=3;
								showTabContent(0, true,sortype);
								title.setText(getString(R.string.ptitle4));
								currentTag=0;
							default:
								break;
							}
							
							// After a choice the menu toggles exactly like the show/hide button,
							// so a tap while expanded collapses it; the flag update below keeps
							// both handlers in step.
							if (!areButtonsShowing) {
								Pop_Animations.startAnimationsIn(composerButtonsWrapper, 300, false);
								composerButtonsShowHideButtonIcon.startAnimation(
										Pop_Animations.getRotateAnimation(0, -270, 300));
							} else {
								Pop_Animations.startAnimationsOut(composerButtonsWrapper, 300, false);
								composerButtonsShowHideButtonIcon.startAnimation(
										Pop_Animations.getRotateAnimation(-270, 0, 300));
							}
							areButtonsShowing = !areButtonsShowing ? true:false;
						}
					});
		}
		// Spins the show/hide button once through 360 degrees over 200 ms when the screen is
		// built.
		composerButtonsShowHideButton.startAnimation(
				Pop_Animations.getRotateAnimation(0, 360, 200));
		
	}
	
	
	/**
	 * The back key exits through iq_common.exitApp and returns false without passing the event to
	 * super; every other key gets default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			iq_common ic = new iq_common();
			ic.exitApp((Activity)mcontext);
			return false;
		}
		else
		{
		     return super.onKeyDown(keyCode,event);
		}
	}

	void getview() {
		setContentView(R.layout.brandlist);
		mcontext = this;
		global = (Global) getApplicationContext();
		container = (RelativeLayout) findViewById(R.id.Container);
		// The first display passes refresh false, so no CLEAR_TOP flag is added, and sortype is
		// still 3.
		showTabContent(0, false,sortype);

		// This no-argument method is this class's own, separate from Activity's setTitle
		// overloads; it sets the ptitle4 text, which matches the initial sort 3, and wires the
		// reload button.
		setTitle();

	}
	
	void setTitle()
	{
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.titlebar);
		title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.ptitle4));
		
		final ImageButton title_reload = (ImageButton) findViewById(R.id.title_reload);
	    title_reload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RefreshData();
				}
		 });
	}
	
	void RefreshData()
	{
		// Reopens the last child with the stored sort; refresh true adds CLEAR_TOP, so the child
		// is started again rather than resumed.
		showTabContent(currentTag, true,sortype);
	}
	
	/**
	 * Reveals the two-button sort switch: a left tap reloads the list with sort 3 and a right tap
	 * with sort 2, each swapping the on/off backgrounds.
	 */
	void setHotBtn()
	{
		hotleftbtn =(Button)findViewById(R.id.hotleftbtn);
		hotrightbtn =(Button)findViewById(R.id.hotrightbtn);
		
		funtionlayout=(LinearLayout)findViewById(R.id.funtionlayout);
		funtionlayout.setVisibility(View.VISIBLE);
		
		leftOff=getResources().getDrawable(R.drawable.btnleft_off);
		rightOn=getResources().getDrawable(R.drawable.btnright_on);
		
		leftOn=getResources().getDrawable(R.drawable.btnleft_on);
		rightOff=getResources().getDrawable(R.drawable.btnright_off);
		
		hotleftbtn.setBackgroundDrawable(leftOff);
		hotrightbtn.setBackgroundDrawable(rightOn);
		hotleftbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hotleftbtn.setBackgroundDrawable(leftOff);
				hotrightbtn.setBackgroundDrawable(rightOn);
				sortype=3;
				showTabContent(0, true,sortype);
				currentTag=0;
			}
		});
		
		hotrightbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hotleftbtn.setBackgroundDrawable(leftOn);
				hotrightbtn.setBackgroundDrawable(rightOff);
				sortype=2;
				showTabContent(0, true,sortype);
				currentTag=1;
			}
		});
	}


	
	/**
	 * Makes two checkboxes act as a tab pair with exactly one checked. Left shows the list and
	 * reveals funtionlayout; right hides it and shows the waterfall. setHotBtn must run first,
	 * since both handlers use the funtionlayout it assigns.
	 */
	void setCheckbox()
	{
		leftbtn =(CheckBox)findViewById(R.id.leftbtn);
		rightbtn =(CheckBox)findViewById(R.id.rightbtn);
		viewBtn = (LinearLayout)findViewById(R.id.viewbtn);
		viewBtn.setVisibility(View.VISIBLE);
		leftbtn.setChecked(true);
		rightbtn.setChecked(false);
		
		leftbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				leftbtn.setChecked(true);
				rightbtn.setChecked(false);
				funtionlayout.setVisibility(View.VISIBLE);
				showTabContent(0, true,sortype);
				currentTag=0;
			}
		});
		
		rightbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				funtionlayout.setVisibility(View.GONE);
				rightbtn.setChecked(true);
				leftbtn.setChecked(false);
				showTabContent(1, true,sortype);
				currentTag=1;
			}
		});
	}

	
	/**
	 * Empties the container, starts or resumes the child under a fixed id ("subActivity1" or
	 * "subActivity2"), then adds its decor view to fill the container. With an index other than 0
	 * or 1 the container stays empty.
	 */
	private void showTabContent(int index,boolean refresh,int sorttype) {
		container.removeAllViews();
		
		switch(index)
		{
			case 0:
			{
				Intent intent = new Intent(mcontext, showall_home_list.class);
				// The list child gets the sort code as an int.
				intent.putExtra("sorttype", sorttype);
				if(refresh)
				{
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}

				Window subActivity = getLocalActivityManager()
						.startActivity("subActivity1", intent);
				container.addView(subActivity.getDecorView(), LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT);
				break;
			}
		
			case 1:
			{
			    Intent intent = new Intent(mcontext, BrandsWaterFall.class);
		    	if(refresh)
				{
		    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
				// The waterfall always gets sorttype as the string "2" and savetype 12, whatever
				// sorttype argument was passed.
				intent.putExtra("sorttype", "2");
			    intent.putExtra("savetype",12);
				
				Window subActivity2 = getLocalActivityManager()
						.startActivity("subActivity2", intent);
				container.addView(subActivity2.getDecorView(), LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT);
				
				break;
			}
		}
		
	}
}

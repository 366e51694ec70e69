/*
 * Shows the user's favourites as two tabs inside one ActivityGroup. Tab 0 embeds GoodsWaterFall
 * with the isfaved and isall extras, tab 1 embeds home_list, and showTabContent places each
 * child's window into the Container layout. The left and right buttons switch tabs, swap their
 * background drawables, show or hide the add button and record the choice in currentTag. The title
 * reload button uses currentTag to rebuild the tab that is showing. Umeng analytics brackets the
 * screen with an event begun in onCreate and ended in onStop, plus page counting in onResume and
 * onPause.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torveto.R;
import com.torveto.util.Global;
import com.torveto.util.iq_common;
import com.torveto.waterfall.GoodsWaterFall;
import com.umeng.analytics.MobclickAgent;

public class userFavList extends ActivityGroup {

	Context mcontext;
	LinearLayout container;
	Button leftbtn, rightbtn;
	LinearLayout viewBtn;
	Drawable leftOff, rightOn, leftOn, rightOff;
	ImageButton addFavbtn;
	/**
	 * 0 means the goods tab and 1 the shops tab; RefreshData reads it to reload whichever tab is
	 * on screen.
	 */
	int currentTag = 0;
	Global global;
	ImageButton refreshbtn;
	Button titleback;
	TextView title_text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getview();
		onEventStart();
	}

	private void onEventStart() {
		// 开始使用统计,友盟
		MobclickAgent.onEventBegin(this, iq_common.eventLike, "oncreate");
	}

	@Override
	protected void onStop() {
		MobclickAgent.onEventEnd(this, iq_common.eventLike, "onend");
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 按照页面统计
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// 按照页面统计
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handed to iq_common.exitApp and super.onKeyDown is skipped, so the default back
		// handling does not run for this key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			iq_common ic = new iq_common();
			ic.exitApp((Activity) mcontext);
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	void getview() {
		setContentView(R.layout.user_favlist);
		mcontext = this;
		global = (Global) getApplicationContext();
		// container must be found before setCheckbox and showTabContent run, because both use it;
		// the first tab is loaded without the clear flag.
		container = (LinearLayout) findViewById(R.id.Container);
		setCheckbox();
		showTabContent(0, false);
		setTitle();
	}

	void setTitle() {
		RelativeLayout lbar = (RelativeLayout) this.findViewById(R.id.titlebar);
		((TextView) findViewById(R.id.title)).setVisibility(View.GONE);
		ImageButton title_reload = (ImageButton) findViewById(R.id.title_reload);
		title_reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RefreshData();
			}
		});
	}

	// 根据currentTag刷新
	void RefreshData() {
		showTabContent(currentTag, true);
	}

	// 设置横式选项按钮
	void setCheckbox() {
		// 得到checkbox
		leftbtn = (Button) findViewById(R.id.leftbtn);
		rightbtn = (Button) findViewById(R.id.rightbtn);
		viewBtn = (LinearLayout) findViewById(R.id.viewbtn);

		viewBtn.setVisibility(viewBtn.VISIBLE);
		// 设置不同样式效果
		leftOff = getResources().getDrawable(R.drawable.btnleft_off);
		rightOn = getResources().getDrawable(R.drawable.btnright_on);
		leftOn = getResources().getDrawable(R.drawable.btnleft_on);
		rightOff = getResources().getDrawable(R.drawable.btnright_off);
		// leftOff with rightOn marks tab 0 as selected, and leftOn with rightOff marks tab 1; the
		// click handlers below keep this pairing.
		leftbtn.setBackgroundDrawable(leftOff);
		rightbtn.setBackgroundDrawable(rightOn);

		// addFavbtn is assigned later in this method, which works because these handlers only run
		// after setCheckbox returns.
		leftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				leftbtn.setBackgroundDrawable(leftOff);
				rightbtn.setBackgroundDrawable(rightOn);
				showTabContent(0, true);
				addFavbtn.setVisibility(View.GONE);
				currentTag = 0;
			}
		});
		rightbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				leftbtn.setBackgroundDrawable(leftOn);
				rightbtn.setBackgroundDrawable(rightOff);
				showTabContent(1, true);
				addFavbtn.setVisibility(View.VISIBLE);
				currentTag = 1;
			}
		});

		addFavbtn = (ImageButton) findViewById(R.id.addfav);
		addFavbtn.setVisibility(View.INVISIBLE);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.title2));
		addFavbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent addfavIntent = new Intent(mcontext, AddFav.class);
				startActivityForResult(addfavIntent, 1234);
			}
		});
	}

	// 装载tab content
	private void showTabContent(int Tabflag, boolean ifclear) {
		// Only one child window is shown at a time, so the previous one is removed first; a
		// Tabflag other than 0 or 1 leaves the container empty.
		container.removeAllViews();
		switch (Tabflag) {
		case 0:
			Intent favGoodsIntent = new Intent(mcontext, GoodsWaterFall.class);
			favGoodsIntent.putExtra("isfaved", true);
			favGoodsIntent.putExtra("isall", true);
			if (ifclear) {
				// With FLAG_ACTIVITY_CLEAR_TOP, LocalActivityManager destroys any existing child
				// under this id and starts a fresh one, so the list reloads; without the flag, an
				// existing child can be reused as it was.
				favGoodsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			// Each tab has its own id, so switching tabs leaves the other child activity held by
			// the manager rather than replacing it.
			Window subActivity = getLocalActivityManager().startActivity(
					"subActivity1", favGoodsIntent);
			container.addView(subActivity.getDecorView(),
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			break;
		case 1:
			Intent favShopsIntent = new Intent(mcontext, home_list.class);
			if (ifclear) {
				favShopsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			Window subActivity2 = getLocalActivityManager().startActivity(
					"subActivity2", favShopsIntent);
			container.addView(subActivity2.getDecorView(),
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			break;
		default:
			break;
		}
	}
}

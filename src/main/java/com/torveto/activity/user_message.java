/*
 * Lists stored push messages. getData reads them from DBPushMsg, binds them to a
 * UserMessageListAdapter and marks every one as read. It runs from both onCreate and onResume, so
 * the list is reloaded whenever the screen comes back. Tapping a message of type 2 opens its URL
 * in WebViewActivity; any other type, like the back button, goes to welcome, and every path
 * finishes this activity.
 */
package com.torveto.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torveto.R;
import com.torveto.adapter.UserMessageListAdapter;
import com.torveto.db.DBPushMsg;
import com.torveto.entity.pushmsg;
import com.torveto.main.welcome;
import com.torveto.util.Global;
import com.torveto.util.Utility;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class user_message extends Activity {
	public static String TAG = "user_message";
	Global global;
	Context mcontext;
	ArrayList<pushmsg> list = new ArrayList<pushmsg>();
	UserMessageListAdapter adapter;
	ListView listview = null;

	// 读取List数据
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mcontext = this;
		global = ((Global) this.getApplication());
		getView();
		getData();
	}

	@Override
	protected void onResume() {
		getData();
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

	void getView() {
		setContentView(R.layout.user_message_list);
		TextView mTitleText = (TextView) this.findViewById(R.id.title_text);
		mTitleText.setText(getString(R.string.title8));
		Button mTitle_back_btn = ((Button) findViewById(R.id.title_back));
		mTitle_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mcontext, welcome.class);
				startActivity(intent);
				finish();
			}
		});

		listview = (ListView) findViewById(R.id.list);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the tapped row's position, and list is the same object handed to the
				// adapter by the latest getData, so the positions match.
				pushmsg empl = list.get(arg2);
				if (empl != null) {
					// 2：打开url链接，其他回到首页
					if (empl.ptype == 2) {
						Intent intent = new Intent(mcontext,
								WebViewActivity.class);
						intent.putExtra("urlStr", empl.url);
						// The URL is passed both as the address and as the title, while msg is
						// passed as projectname.
						intent.putExtra("title", empl.url);
						intent.putExtra("projectname", empl.msg);
						startActivity(intent);
						finish();
					} else {
						Intent intent = new Intent(mcontext, welcome.class);
						startActivity(intent);
						finish();
					}
				}
			}
		});
	}

	// 绑定数据
	void getData() {
		DBPushMsg db = new DBPushMsg(mcontext);
		list = db.getList();
		// A null or empty result shows the no-result toast and closes the screen, so an empty
		// message list is never displayed.
		if (list != null && list.size() > 0) {
			adapter = new UserMessageListAdapter(this, list);
			listview.setAdapter(adapter);
			// 已读设置
			for (pushmsg empl : list) {
				// Every loaded message is marked read as soon as the list is bound, before the
				// user taps any of them.
				db.updateWasRead(empl);
			}
		} else {
			Utility.showToast(mcontext, getString(R.string.alert_noresult));
			finish();
		}
	}
}

/*
 * Shows magazine heads in a grid, loading further pages as the grid scrolls to its end and opening
 * a magazine's content screen on tap. loadData fetches one page of heads in the background, shows
 * a loading layout meanwhile, and posts the result to a main-thread handler. That handler appends
 * the page to listCache and creates or refreshes the adapter. AutoLoadListener calls callBack,
 * which moves to the next page only while pager reports more pages. The refresh button and the
 * options menu restart from page one.
 */
package com.torveto.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torveto.Listener.AutoLoadListener;
import com.torveto.R;
import com.torveto.adapter.magazine_head_Adapter;
import com.torveto.entity.Pager;
import com.torveto.entity.magazine;
import com.torveto.util.Utility;
import com.torveto.util.iq_common;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class magazine_list extends Activity
{
	magazine_head_Adapter adapter;
	GridView gridview;
	Button titleback;
	TextView title_text;
	ImageButton refreshbtn;
	LinearLayout progressLayout;
	ProgressDialog m_pDialog;
	iq_common ic = new iq_common();
	/**
	 * Identifier sent with each page-count report in onEventStart and onStop.
	 */
	private String ids = ic.getIDS();
	Context mcontext;
	String TAG = "magazine";
	// 当前页的页号
	int pageIndex = 1;
	Pager pager = null;
	ArrayList<magazine> listCache = new ArrayList<magazine>();
	private static String currentPage = "4";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mcontext=this;
		setContentView(R.layout.magazine_head);
		// Empties the static dataCacheMagezineViewMap in iq_common before the grid is set up.
		iq_common.dataCacheMagezineViewMap.clear();
		getView();
		onEventStart();
	}
	
	private void onEventStart(){
		MobclickAgent.onEventBegin(this,iq_common.eventMagzine, "oncreate");
		ic.countPage(mcontext, currentPage, iq_common.prePage, "",
				"1", ids);
	}
	
	@Override
	protected void onStop() {
		MobclickAgent.onEventEnd(this, iq_common.eventMagzine, "onend");
		ic.countPage(mcontext, currentPage, iq_common.prePage, "",
				"2", ids);
		iq_common.prePage = currentPage;
		super.onStop();
	}
	
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}

	// 初始化控件和对象
	void getView()
	{    
		setTitle();
		gridview = (GridView) findViewById(R.id.gridview);
		progressLayout = (LinearLayout) findViewById(R.id.loading);
		iq_common.getDisplayMetrics(mcontext);
		// getDisplayMetrics is called with this context just before, and each column gets half of
		// getScreenWidth, e.g. 720 px gives 360 px columns.
		gridview.setColumnWidth(iq_common.getScreenWidth() / 2);
		// Watches the grid's scrolling and runs callBack to request the next page.
		AutoLoadListener autoLoadListener = new AutoLoadListener(callBack, gridview);
		gridview.setOnScrollListener(autoLoadListener);
		gridview.setOnItemClickListener(new ItemClickListener());
		bindData();
	}

	void setTitle(){
		titleback=(Button) findViewById(R.id.title_back);
		// The back button is hidden on this screen, though its click handler is still set below.
		titleback.setVisibility(View.INVISIBLE);
		title_text=(TextView) findViewById(R.id.title_text);
		title_text.setText(getString(R.string.title11));
		refreshbtn=(ImageButton) findViewById(R.id.title_refresh);
		titleback.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				magazine_list.this.finish();
			}
		});
		refreshbtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				refreshData();
			}
		});
	}
	// 绑定列表
	void bindData()
	{
		new loadData().execute();
	}

	// 刷新数据
	void refreshData()
	{
		// Only the paging state and the cache are reset; the adapter still refers to listCache, so
		// the handler just notifies it when page one arrives.
		pageIndex = 1;
		listCache.clear();
		pager = null;
		bindData();
	}


	
	private Handler handler = new Handler(Looper.getMainLooper()){

		@Override
		public void handleMessage(Message msg) {
			// State 1 carries a page of heads and state 2 a network error.
			int state = msg.getData().getInt("state");
			switch (state){
			case 1:
				ArrayList<magazine> tmplist=msg.getData().getParcelableArrayList("resultset");
				if(tmplist!=null&&tmplist.size()>0){
					// pager is replaced by the newest page's info, but its resultscount reaches
					// the adapter only when the adapter is first created.
					pager=tmplist.get(0).pager;
					for (magazine empl : tmplist)
					{
						listCache.add(empl);			
					}
					tmplist.clear();
					if(adapter==null){
						adapter=new magazine_head_Adapter(mcontext,listCache,pager.resultscount);
						gridview.setAdapter(adapter);
					}else{
						adapter.notifyDataSetChanged();
					}
					
				}
				break;			
			case 2:
				Toast.makeText(getApplicationContext(), getString(R.string.alert_NetWorkErr), Toast.LENGTH_LONG).show();			
				break;	
			}
		}};
	// 绑定监听的点击事件
	class ItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
		{
			magazine item = (magazine) arg0.getItemAtPosition(arg2);
			// The grid holds every loaded page, so arg2 is the item's position in the whole head
			// list. It is sent as "pageindex", which the content screen uses as a one-based
			// one-item page index: position 4 gives 5.
			int currentId=arg2+1;
			// pager is set by the same load that adds items to the grid, so it is present by the
			// time one is tapped.
			Utility.WriteLog(TAG, "currentitem:"+currentId+" size:"+pager.resultscount);
			Intent intent = new Intent(mcontext,
					magazine_content_list.class);
			intent.putExtra("projectid", item.projectid);
			intent.putExtra("projecttitle", item.projectname);
			intent.putExtra("pageindex", currentId);
			// On the content screen this count bounds forward switching between magazines.
			intent.putExtra("resultcount", pager.resultscount);
			startActivity(intent);
			
		}
	}

	// 获取数据
	class loadData extends AsyncTask<Boolean, Integer, ArrayList<magazine>>
	{
		@Override
		protected ArrayList<magazine> doInBackground(Boolean... params)
		{
			// pageSize is kept as a string in iq_common and parsed for each request; pageIndex is
			// read when the task runs.
			return magazine.GetMagazineHeadList(pageIndex, Integer.parseInt(iq_common.pageSize));	
		}

		@Override
		protected void onPostExecute(ArrayList<magazine> result)
		{
			// The loading layout is hidden before the result reaches the handler, whether or not
			// anything came back.
			progressLayout.setVisibility(View.GONE);
			Message msg=handler.obtainMessage();
			Bundle b=new Bundle();
			b.putInt("state", 1);
			b.putParcelableArrayList("resultset", result);
			msg.setData(b);
			handler.sendMessage(msg);
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute()
		{
			progressLayout.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
	}

	public void showProcessBar(Context mcontext, String msg)
	{
		m_pDialog = new ProgressDialog(mcontext);
		m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		m_pDialog.setMessage(msg);
		m_pDialog.setIndeterminate(false);
		m_pDialog.setCancelable(true);
		m_pDialog.show();
	}

	// 滚动监听
	AutoLoadListener.AutoLoadCallBack callBack = new AutoLoadListener.AutoLoadCallBack()
	{
		@Override
		public void execute()
		{
			// Stops at the last page, e.g. with pagecount 3 a call at pageIndex 3 does nothing;
			// while pager is null no further page is requested.
			if (pager != null && pageIndex < pager.pagecount)
			{
				Toast.makeText(mcontext, getString(R.string.alert_loading), 500).show();
				pageIndex++;
				bindData();
			}

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{ 
		    // Back returns here without reaching super, so the default back handling does not run
		    // on this screen.
		    return false; 
		} 
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		
		// Item id 2 reloads from page one and id 3 exits through iq_common.exitApp; the method
		// returns false in every case.
		case 2:
			refreshData();
			break;
		case 3:
			iq_common ic = new iq_common();
		    ic.exitApp(this);
			break;
		}
		return false;
	}
}

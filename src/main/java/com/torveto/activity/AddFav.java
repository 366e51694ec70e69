/*
 * Activity that lists shops page by page, lets the user toggle each one as a favourite, and
 * uploads the pending changes in one request. Taps move shop ids into addShopIds or delShopIds,
 * and CreateUpdateList turns those sets into the JSON updatelist that AddShopTask sends. Both
 * AsyncTasks report through the main-looper handler by state: 1 delivers a page, 2 a failed save,
 * 3 a save that is then written to the local DBBranchUser table, and 7 redraws rows. The footer,
 * search, reload and load task share PageIndex, pager, searchName and branchUserList.
 */
package com.torveto.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torveto.R;
import com.torveto.adapter.AddFav_ShopListAdapter;
import com.torveto.db.DBBranchUser;
import com.torveto.entity.BranchUser;
import com.torveto.entity.Pager;
import com.torveto.entity.TbPhoneUser;
import com.torveto.util.Global;
import com.torveto.util.Utility;
import com.torveto.util.iq_common;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class AddFav extends Activity {
	
	private static String TAG = "AddFav";
	Button SaveFavBtn;
	TextView titleText,button;
	AutoCompleteTextView acTextview;
	ListView shoplistview;
	AddFav_ShopListAdapter shopListAdapter;
	Global global;
	private ProgressBar homeprogressBar,progressBar;
	ProgressDialog m_pDialog;
	Context mcontext;
	//记录最新update数据，准备上传服务器
	private JSONArray updatelist = new JSONArray();
	/**
	 * These hold changes relative to the stored favourites. An id sits in at most one of the two
	 * sets, because toggling a shop back removes it from the opposite set instead of adding it.
	 */
	HashSet<String> addShopIds = new HashSet<String>();
	HashSet<String> delShopIds = new HashSet<String>();
	ArrayList<BranchUser> branchUserList = new ArrayList<BranchUser>();
	int pageNumber=1;
	String searchName = "";
	public boolean processBarShow = true;
	/**
	 * Paging info taken from the first row of the latest page; it is null until the first load and
	 * again after a reload or search.
	 */
	private Pager pager;
	/**
	 * The 1-based page that the next LoadShopTask fetches; its results are appended to
	 * branchUserList rather than replacing it.
	 */
	private int PageIndex = 1;
	private int lastItem = 0;
	private ViewGroup.LayoutParams WClayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
	private ViewGroup.LayoutParams FFlayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
	
	/**
	 * Order matters: getview finds shoplistview and SaveFavBtn, which InitMore and the click
	 * handlers use, and bindData then starts the first page load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mcontext=this;
		getParameters();
		getview();
		InitMore();
		bindData();
		onEventStart();
	}
	
	/**
    友盟统计代码
	 */
	private void onEventStart(){
		MobclickAgent.onEventBegin(this,iq_common.eventAddFav,"oncreate");
	}
	@Override
    protected void onStop() {	
        MobclickAgent.onEventEnd(this, iq_common.eventAddFav,"onend");
        super.onStop();
    }
    /**
     * 友盟统计
     */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	

	@Override
	public void finish() {
		super.finish();
	}
	
	void bindData() {
		new LoadShopTask().execute();
		
	}

	/**
	 * Dropping the adapter makes handler case 1 bind a new one to the emptied list. addShopIds and
	 * delShopIds are kept, so unsaved toggles are reapplied to the reloaded rows.
	 */
	private void RefreshData(){
		pager=null;
		PageIndex =1;
		branchUserList.clear();
		shopListAdapter =null;
		new LoadShopTask().execute();
	}
	
	void getview() {
		global = (Global) getApplication();
		setContentView(R.layout.add_fav);
		homeprogressBar = (ProgressBar) findViewById(R.id.home_progress);
		titleText=(TextView) findViewById(R.id.title_text2);
		titleText.setText(getString(R.string.title5));
		
		Button mTitle_back_btn = (Button) this.findViewById(R.id.title_back);
		mTitle_back_btn.setVisibility(View.VISIBLE);
		mTitle_back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				finish();
			}

		});
		
		ImageButton title_reload = (ImageButton) this.findViewById(R.id.title_reload);
		title_reload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RefreshData();
				
			}

		});
		
		
		acTextview=(AutoCompleteTextView) findViewById(R.id.autoCompleteTextView1);
		shoplistview=(ListView) findViewById(R.id.addfavlistview);
		shoplistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The footer row gives position == size and has no shop.
				if(branchUserList!=null && branchUserList.size()>position){
				Utility.WriteLog(TAG, "is click the item");
				
				// Example: a shop stored as a favourite is tapped, becomes unfaved and lands in
				// delShopIds. A second tap finds it there and removes it, so both sets are empty,
				// updatelist has no entries and the save button is disabled again.
				try{
					shoplistview.setVisibility(View.GONE);
					branchUserList.get(position).isFaved =!branchUserList.get(position).isFaved;
					shopListAdapter.notifyDataSetChanged();
					if(branchUserList.get(position).isFaved){
						Utility.WriteLog(TAG, "is addfaved");
						if(delShopIds.contains(branchUserList.get(position).shopid))
							delShopIds.remove(branchUserList.get(position).shopid);
						else
							if(!addShopIds.contains(branchUserList.get(position).shopid)){
							Utility.WriteLog(TAG, "is not fave addfaved");
							addShopIds.add(branchUserList.get(position).shopid);
							}
					}else{
						Utility.WriteLog(TAG, "is removefaved");
						if(addShopIds.contains(branchUserList.get(position).shopid))
							addShopIds.remove(branchUserList.get(position).shopid);
						else
							if(!delShopIds.contains(branchUserList.get(position).shopid)){
								Utility.WriteLog(TAG, "is not fave removefaved");
								delShopIds.add(branchUserList.get(position).shopid);
								}
					}
				
				CreateUpdateList(addShopIds,delShopIds);
				Utility.WriteLog(TAG, "update json is :"+updatelist.toString());
				
					shoplistview.setVisibility(View.VISIBLE);
					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("state", 7);
					msg.setData(b);
					handler.sendMessage(msg);
				
				if(updatelist.length() >0){
					
					SaveFavBtn.setEnabled(true);
				}else{
					SaveFavBtn.setEnabled(false);
				}
				}catch(Exception ex){
					Utility.showToast(mcontext, getString(R.string.alert_ActionErr));
				}
			}
			}
		});
		
		
		
		SaveFavBtn=(Button) findViewById(R.id.saveFavBtn);
		SaveFavBtn.setEnabled(false);
		SaveFavBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				
				// Runs with no arguments; the task reads the updatelist field built by the last
				// tap.
				new AddShopTask().execute();
				
				   
				}
		});
		
		
		Button searchBtn = (Button) findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				// Same reset as RefreshData, but the new search text is read first so LoadShopTask
				// filters on it.
				searchName = acTextview.getText().toString();
				pager = null;
				PageIndex = 1;
				branchUserList.clear();
				shopListAdapter = null;
				new LoadShopTask().execute();

			}

		});
		
	}
	
	/**
	 * Fetches one page off the main thread and passes the list to handler case 1 as a parcelable
	 * list, so BranchUser must be Parcelable.
	 */
	private class LoadShopTask extends AsyncTask<Boolean, Integer, ArrayList<BranchUser>> {

		@Override
		protected ArrayList<BranchUser> doInBackground(Boolean... params) {
			return getshopData();
		}

		@Override
		protected void onPostExecute(ArrayList<BranchUser> result) {

			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("state", 1);
			b.putParcelableArrayList("branchuser", result);
			msg.setData(b);
			handler.sendMessage(msg);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	
	/**
	 * Builds a new array with one action 0 entry for each id in the add set, then one action 1
	 * entry for each id in the delete set, each set in HashSet order. Example: add {a} and delete
	 * {b} give [{targetid:a, action:0}, {targetid:b, action:1}]. The result also replaces the
	 * updatelist field read by AddShopTask and handler case 3.
	 */
	private JSONArray CreateUpdateList(HashSet<String> _addlist ,HashSet<String> _dellist){
		Utility.WriteLog(TAG, "addlist size"+_addlist.size());
		updatelist = new JSONArray(); 
		Iterator<String> ite = _addlist.iterator();
		
		while(ite.hasNext()){
			JSONObject jsonobj =new JSONObject();
			try {
				String targetid = ite.next();
				jsonobj.put("targetid",targetid);
				jsonobj.put("action", 0);
				updatelist.put(jsonobj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
		}
		ite = _dellist.iterator();
		while(ite.hasNext()){
			JSONObject jsonobj =new JSONObject();
			try {
				String targetid = ite.next();
				jsonobj.put("targetid",targetid);
				jsonobj.put("action", 1);
				updatelist.put(jsonobj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
		}
		return updatelist;
	}
	
	
private class AddShopTask extends AsyncTask<JSONArray, Integer, Integer> {

		@Override
		protected Integer doInBackground(JSONArray ... json) {
			// This sends the updatelist field, not the task parameters. State 3 is posted when the
			// server took the changes (non-zero), state 2 otherwise.
			return TbPhoneUser.AddFaveShops(global.getPhoneId(), "1",updatelist);
		}

		@Override
		protected void onPostExecute(Integer result) {
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("state", result != 0 ? 3 : 2);
			msg.setData(b);
			handler.sendMessage(msg);
		}

		@Override
		protected void onPreExecute() {
			showProcessBar(mcontext, getString(R.string.alert_loading));
			super.onPreExecute();
		}
	}

/**
 * Reads searchName and PageIndex from the background thread. The page size is parsed from the
 * iq_common string on each call, so a non-numeric value throws here.
 */
private ArrayList<BranchUser> getshopData() {
	//查询新的数据
	return BranchUser.listShop(searchName, PageIndex, Integer.parseInt(iq_common.pageSize), 0);
	}


/**
 * Builds the list footer, a spinner beside a load-more label, and wires paging: coming to rest on
 * the last data row or tapping the label loads the next page.
 */
private void InitMore() {
	LinearLayout layout = new LinearLayout(this);
	layout.setOrientation(LinearLayout.HORIZONTAL);
	progressBar = new ProgressBar(this);
	progressBar.setVisibility(View.GONE);
	progressBar.setPadding(0, 0, 15, 0);
	layout.addView(progressBar, WClayoutParams);

	button = new TextView(this);
	button.setText(getString(R.string.footer_loadmore));
	button.setTextSize(20);
	button.setGravity(Gravity.CENTER_VERTICAL);
	layout.addView(button, FFlayoutParams);
	layout.setGravity(Gravity.CENTER);

	LinearLayout loadingLayout = new LinearLayout(this);
	loadingLayout.addView(layout, WClayoutParams);
	loadingLayout.setGravity(Gravity.CENTER);

	shoplistview.setOnScrollListener(new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// lastItem counts the footer among the visible rows. With 10 rows loaded, first 0 and
			// 11 visible, it is 11 - 2 = 9 = size - 1, so a load starts.
			if ((lastItem == branchUserList.size() - 1)
					&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// PageIndex is raised before the bound check, so once it passes pagecount it stays
				// there and no load starts.
				PageIndex++;
				if (pager != null && PageIndex > pager.pagecount) {
					return;
				}
				bindData();
				button.setText(getString(R.string.alert_loading));
				button.setEnabled(false);
				progressBar.setVisibility(View.VISIBLE);

			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Subtracting one turns the count into an index, and subtracting one more skips the
			// footer row.
			lastItem = (firstVisibleItem + visibleItemCount) - 2;
		}
	});

	// The footer is added before handler case 1 first calls setAdapter, which older ListView
	// versions require.
	shoplistview.addFooterView(loadingLayout);


	button.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Unlike the scroll path, tapping the label does not check pager.pagecount before
			// loading.
			PageIndex++;
			bindData();
		}
	});
}


/**
 * Bound to the main looper, so every case may touch views; states other than 1, 2, 3 and 7 are
 * ignored.
 */
private final Handler handler = new Handler(Looper.getMainLooper()) {
	@Override
	public void handleMessage(Message msg) {
		int state = msg.getData().getInt("state");
		switch (state) {
		case 1:
			shoplistview.setVisibility(View.GONE);
			ArrayList<BranchUser> tmpbranchUserList = (ArrayList<BranchUser>) msg.getData().get("branchuser");
			// An empty or null page adds nothing, but the adapter is still bound or refreshed and
			// the progress bar is hidden.
			if (tmpbranchUserList != null && tmpbranchUserList.size() > 0) {
				DBBranchUser dbbranchuser = new DBBranchUser(mcontext);
				pager = tmpbranchUserList.get(0).pager;
				for (BranchUser bruser : tmpbranchUserList) {
					// A row counts as a favourite when the local table has its shop id. Unsaved
					// taps then override that, so the list shows what saving would produce.
					BranchUser tmpbruser = dbbranchuser.getList(bruser.shopid);
					if (tmpbruser != null && tmpbruser.shopid.length() > 0) 
						bruser.isFaved = true;
					// Changes not yet saved outlast a reload or search.
					if (addShopIds.contains(bruser.shopid))
						bruser.isFaved = true;
					if (delShopIds.contains(bruser.shopid))
						bruser.isFaved = false;
					
					branchUserList.add(bruser);
				}

				
			}
			// The adapter is null on first load and after a reload or search; otherwise it already
			// wraps branchUserList, which has just grown.
			if (shopListAdapter == null) {
				shopListAdapter = new AddFav_ShopListAdapter(AddFav.this,
						branchUserList);
				shoplistview.setAdapter(shopListAdapter);
				
			} else {
				shopListAdapter.notifyDataSetChanged();
			
			}

			if (branchUserList != null && branchUserList.size() > 0) {
				pager = branchUserList.get(0).pager;
				Utility.WriteLog(TAG,"page size:"+pager.pagenumber+" pageindex :"+PageIndex);
				
				// Example: with pagecount 3, PageIndex 2 keeps the footer; at PageIndex 3 the
				// footer is hidden and the end-of-data toast shows.
				if (pager.pagecount > PageIndex) {
					showListViewFoot();

				} else {
					removeListViewFoot();
					Utility.showToast(mcontext, getString(R.string.alert_dataend));
				}

			}
			Utility.WriteLog(TAG,"branchuserlist size is " + branchUserList.size());
			homeprogressBar.setVisibility(View.GONE);
			shoplistview.setVisibility(View.VISIBLE);
			break;
		case 2:
			// The pending sets and updatelist are left as they were, so the user can save again.
			m_pDialog.dismiss();
			Toast.makeText(getApplicationContext(),getString(R.string.faverror), Toast.LENGTH_LONG)
					.show();
			break;
		case 3:
			m_pDialog.dismiss();
			DBBranchUser dbuser = new DBBranchUser(mcontext);
			//更新本地数据库 因为已经对用户列表 进行操作 处理 
			//更新本地数据库的时候 在对列表操作的时候记录更新实体 提交时候孜孜就行
			for(int i=0;i<updatelist.length();i++){
				JSONObject json = (JSONObject) updatelist.opt(i);
				BranchUser user = new BranchUser();
				try {
					user.shopid = json.getString("targetid");
					int action = json.getInt("action");
					if(action ==0)
					dbuser.updateData(user);
					else
					dbuser.deleteByShopid(user.shopid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
				Toast.makeText(getApplicationContext(), getString(R.string.favcomplet), Toast.LENGTH_LONG)
						.show();
				//处理收藏店家列表变化 通知收藏界面刷新
				iq_common.isFavedChange=true;
				finish();
			
			break;
		
		case 7:
			shoplistview.setVisibility(View.GONE);
			// An adapter exists here, because state 7 is only posted from a row tap on a loaded
			// list.
			shopListAdapter.notifyDataSetChanged();
			shoplistview.setVisibility(View.VISIBLE);
			break;
		}
	}
		
};

private void showListViewFoot() {
	button.setVisibility(View.VISIBLE);
	progressBar.setVisibility(View.VISIBLE);
}

private void removeListViewFoot() {
	button.setVisibility(View.GONE);
	progressBar.setVisibility(View.GONE);
}

	private void getParameters() {//得到传递来的参数	
	}
	
	 /** 
     * 进度对话框 
     */  
    public void showProcessBar(Context mcontext, String msg) {
    	// A new dialog is made on each call and replaces the field that cases 2 and 3 dismiss. It
    	// is cancelable, so Back hides it while the upload keeps running.
    	m_pDialog = new ProgressDialog(mcontext);
		//设置进度条风格，风格为圆形，旋转的
		m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		//设置ProgressDialog 提示信息
		m_pDialog.setMessage(msg);
		//设置ProgressDialog 的进度条是否不明确
		m_pDialog.setIndeterminate(false);
		//设置ProgressDialog 是否可以按退回按键取消
		m_pDialog.setCancelable(true);
		//让ProgressDialog显示
		m_pDialog.show();
   	}
	
}

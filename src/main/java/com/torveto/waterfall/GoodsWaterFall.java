/*
 * Shows a two-column, paged waterfall of goods for one shop, for all goods, or for the locally
 * saved favourites, chosen by intent extras. Pages are fetched off the main thread by bindData and
 * passed in a Bundle to the main-looper handler, which appends them to goodslist and lays tiles
 * into the column layouts. Reaching the scroll bottom requests the next page while pageIndex is
 * below the pager's page count. Each tile reports its height through FlowViewhandler, which fills
 * iviews and column_height, and scrolling then reloads visible tile bitmaps and recycles the rest.
 * After the first page, a rotating promotion banner, a sort gallery and a category gallery are
 * built once; a settled sort or category change calls RefreshData, which clears all list state and
 * rebuilds the columns.
 */
package com.torveto.waterfall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torveto.R;
import com.torveto.activity.WebViewActivity;
import com.torveto.activity.goodsDetail;
import com.torveto.adapter.SortToolsAdapter;
import com.torveto.adapter.branchImageAdapter;
import com.torveto.adapter.cidToolsAdapter;
import com.torveto.db.DBBranchUser;
import com.torveto.db.DBGoods;
import com.torveto.entity.BranchUser;
import com.torveto.entity.Branch_Promotion;
import com.torveto.entity.Goods;
import com.torveto.entity.Pager;
import com.torveto.entity.TbPhoneUser;
import com.torveto.entity.goodscid;
import com.torveto.entity.result;
import com.torveto.entity.toolsitem;
import com.torveto.util.Global;
import com.torveto.util.Utility;
import com.torveto.util.iq_common;
import com.torveto.widget.myGallery;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsWaterFall extends Activity {

	/**
	 * Source of the ids string and of the page-count analytics calls made on entry and in onStop.
	 */
	iq_common ic = new iq_common();
	private String ids = ic.getIDS();
	/**
	 * Number of columns; the column layouts and column_height are sized from it, and itemWidth is
	 * the display width divided by it.
	 */
	private int column_count = 2;
	/**
	 * Passed to AddItemToContainer as its page-size argument; the fetch itself asks for
	 * iq_common.goodsPageSize items.
	 */
	private int page_count = 12;
	private String TAG = "GoodsWaterFall";
	/**
	 * One-based page number sent with each shop or all-goods fetch; onBottom raises it and
	 * RefreshData resets it to 1.
	 */
	private int pageIndex = 1;

	private String shopID = "";
	private String shopName = "";
	private boolean isAdd = true;
	private boolean isFavedGoodslist = false;
	private boolean isNearList=false;
	/**
	 * Chooses the loading indicator in bindData: false shows the top progress bar, true the bottom
	 * loading layout used while appending pages.
	 */
	private boolean isScroll = false;
	private boolean isAll = false;
	/**
	 * True until the first page has been handled; gates the one-time creation of the banner, sort
	 * gallery and category fetch, and holds back sort reloads while set.
	 */
	private boolean isFirstIn=true;
	/**
	 * True until categories have loaded; while set, a settled category selection updates customid
	 * without reloading.
	 */
	private boolean isFirstLoad = true;
	ArrayList<Goods> goodslist = new ArrayList<Goods>();
	result res = null;

	private RelativeLayout shoptitile;

	private LinearLayout progressLayout;
	private LazyScrollView waterfall_scroll;
	private LinearLayout waterfall_container;
	private int itemWidth;
	private ArrayList<LinearLayout> waterfall_items = new ArrayList<LinearLayout>();
	private Display display;
	private Handler FlowViewhandler;
	private AssetManager asset_manager;
	/**
	 * Tiles keyed by view id, which equals their index in goodslist; an entry appears only after
	 * the tile reports its height through FlowViewhandler.
	 */
	private HashMap<Integer, FlowView_WithText> iviews = new HashMap<Integer, FlowView_WithText>();
	/**
	 * Sum of reported tile heights per column; GetMinValue reads it to pick the shortest column.
	 */
	private int[] column_height;
	private HashMap<Integer, String> pins = new HashMap<Integer, String>();

	/**
	 * Cleared in bindData.onPostExecute; while it is true, onBottom starts no new page fetch.
	 */
	private boolean isLoading = false;
	private AsyncTask<Integer, Integer, ArrayList<Goods>> bindTask;
	/**
	 * Tiles added since the last refresh; it becomes each new tile's id and sets its row, and runs
	 * on across pages.
	 */
	private int loaded_count = 0;

	private ProgressBar progressbar;
	private static final int TIME_OUT_DISPLAY = 300;
	Global global;
	CheckBox checkbox;

	myGallery plistgallery;
	LinearLayout imagelist;
	RelativeLayout plist;
	ArrayList<Branch_Promotion> myplist = new ArrayList<Branch_Promotion>();
	ProgressBar plistprogressbar;
	Gallery toolsGallery;
	Gallery stoolsGallery;
	SortToolsAdapter toolsadapter;
	cidToolsAdapter cidadapter;
	branchImageAdapter adapter;
	branchImageAdapter imageadapter;
	myGallery hl;
	LayoutInflater mLayoutInflater;
	HorizontalScrollView toolsbar;
	private Pager pager;
	Timer bannerTimer;
	private boolean isOnTouch = false;
	private static String currentPage="3";
	/**
	 * Sort value sent with shop fetches; starts as "1" and changes only through the sort gallery.
	 */
	String sorttype = "1";
	ArrayList<toolsitem> toolslist = new ArrayList<toolsitem>();
	ArrayList<goodscid> cidlist = new ArrayList<goodscid>();

	/**
	 * Category id sent with both kinds of fetch; empty until a category selection settles.
	 */
	String customid = "";
	/**
	 * Starts at -1, so the first settled sort selection always differs from it and is handled.
	 */
	private int showingIndex = -1;
	private int toShowIndex = 0;

	private int cidShowingIndex = -1;
	private int cidToShowIndex = 0;
	private final static int CID_TIME_OUT_DISPLAY = 300;
	private RelativeLayout waterfall_layout;
	/**
	 * getParameters must run before InitLayout and getView, because the title, back button,
	 * checkbox and fetch all depend on isAll, isFavedGoodslist and shopID. The favourites list is
	 * not fetched here; onResume, which follows onCreate, calls RefreshData for it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.watermain);
		
		iviews = new HashMap<Integer, FlowView_WithText>();
		column_height = new int[column_count];
		pins = new HashMap<Integer, String>();
		asset_manager = this.getAssets();
		global = (Global) getApplication();
		mcontext = this;
		// A finish() inside getParameters does not end this method, so the setup below still runs.
		getParameters();
		InitLayout();
		getView();
		if (!isFavedGoodslist) {// 我的收藏商品列表
			bindTask = new bindData().execute();
		}
		onEventStart();
	}

	/**
	 * Picks the analytics page code: "5" for favourites, then "11" whenever a shop id is present,
	 * which wins because it is checked second. It then opens a timed event with the shop name and
	 * counts entry with "1".
	 */
	private void onEventStart(){
		if(isFavedGoodslist)
			currentPage="5";
		if(shopID!=null&&shopID.length()>0){
			currentPage="11";
		}
		
		Map<String, String> attributes = new HashMap();
		attributes.put("shopName", shopName);
		MobclickAgent.onKVEventBegin(this, iq_common.eventGoodsList, attributes, "oncreate");
		ic.countPage(mcontext, currentPage, iq_common.prePage,shopName,"1", ids);
	}
	/**
	 * Closes the timed event, counts the exit with "2", then stores this page's code in
	 * iq_common.prePage so the next counted page reports it as its predecessor.
	 */
	@Override
	protected void onStop()
	{
		MobclickAgent.onKVEventEnd(this, iq_common.eventGoodsList, "onend");
		ic.countPage(mcontext, currentPage, iq_common.prePage,shopName,"2", ids);
		iq_common.prePage=currentPage;
		super.onStop();
	}
	
	/**
	 * Favourites come from the local table, so they are reloaded on every resume and the list
	 * shows the table's current contents.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (isFavedGoodslist) {// 我的收藏商品列表
			RefreshData();
		}
	}
	/**
	 * imageadapter is null until the banner has been built; once it exists, its bitmaps are
	 * released while the gallery is hidden, and the gallery is then shown again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if (imageadapter != null) {
			plistgallery.setVisibility(View.GONE);
			imageadapter.RecycleBitmap();
			plistgallery.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * For a single shop's list, back finishes the activity. For all goods or favourites, the back
	 * key is neither handled nor passed to the superclass, so the default back handling does not
	 * run and the activity stays. Other keys always go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if ((isAll==false)
				&& (isFavedGoodslist == false)) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				this.finish();
			} else {
				flag = super.onKeyDown(keyCode, event);
			}

		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {

			} else {
				flag = super.onKeyDown(keyCode, event);
			}
		}
		return flag;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Wires the title bar: reload calls RefreshData and back finishes. The title is the favourites
	 * string, else the all-goods string, else the shop name; the back button and favourite
	 * checkbox are hidden in favourites and all-goods modes.
	 */
	void getView() {
		progressbar = (ProgressBar) findViewById(R.id.home_progress);
		ImageButton title_reload = (ImageButton) findViewById(R.id.title_reload);
		title_reload.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View view) {
				RefreshData();
			}
		});
		Button mTitle_back_btn = (Button) findViewById(R.id.title_back);
		mTitle_back_btn.setVisibility(View.VISIBLE);
		// 添加返回事件
		mTitle_back_btn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		TextView title = (TextView) findViewById(R.id.title);
		checkbox = (CheckBox) findViewById(R.id.checkBox1);
		if (isFavedGoodslist) {// 我的收藏商品列表

			title.setText(this.getString(R.string.title4));
		} else if (isAll) {
			title.setText(this.getString(R.string.title1));
		} else {
			title.setText(this.shopName);
		}
		if ((isAll==false)&&(isFavedGoodslist == false)) {
			mTitle_back_btn.setVisibility(View.VISIBLE);
		} else {
			mTitle_back_btn.setVisibility(View.GONE);
		}
		if (isFavedGoodslist || isAll) {// 我的收藏商品列表
			checkbox.setVisibility(View.GONE);
		}

		// The checkbox starts checked if the shop is already in the local favourite-shop table;
		// this runs before the listener is attached, so no request is sent.
		DBBranchUser dbbranchuser = new DBBranchUser(this);
		if (dbbranchuser.exist(shopID)) {
			Utility.WriteLog(TAG, "checkbox is true have this faved" + shopID + shopName);
			checkbox.setChecked(true);
		}
		// Sends a request only when checkbox and local table disagree: checked but absent adds,
		// unchecked but present removes, with isAdd noting the direction for handler state 3. When
		// state 3 flips the box back after a failure, the table still matches it, so no second
		// request follows; e.g. a failed add unchecks the box while the shop is absent.
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				DBBranchUser dbbranchuser = new DBBranchUser(mcontext);
				if (isChecked && dbbranchuser.exist(shopID) == false) {
					Boolean[] flags = new Boolean[1];
					flags[0] = new Boolean("true");
					isAdd = true;
					new AddShopTask().execute(flags);
				} else {
					if (!isChecked && dbbranchuser.exist(shopID)) {
						Boolean[] flags = new Boolean[1];
						flags[0] = new Boolean("false");
						isAdd = false;
						new AddShopTask().execute(flags);
					}
				}
			}
		});
	}

	/**
	 * 刷新数据
	 * */
	void RefreshData() {
		// Resets everything that tracks laid-out tiles, meaning the count, column heights,
		// bitmaps, list, maps and paging. The next fetch starts at page 1 and reads the page count
		// afresh from its first item.
		loaded_count = 0;
		column_height = new int[column_count];
		releaseAllBitmap();
		goodslist.clear();
		waterfall_items.clear();
		iviews.clear();
		pins.clear();
		pageIndex = 1;
		pager = null;
		// The column layouts are removed here and rebuilt by InitLayout, which also attaches the
		// scroll listener again and creates a new FlowViewhandler.
		waterfall_container.removeAllViews();
		InitLayout();
		// A page still being fetched for the old list is dropped, so it is not added to the new one.
		if (bindTask != null)
			bindTask.cancel(false);
		bindTask = new bindData().execute();
	}

	/**
	 * 后台加载商品列表
	 */
	private class bindData extends AsyncTask<Integer, Integer, ArrayList<Goods>> {

		/**
		 * Favourites come from the local table in one list; other modes fetch the current
		 * pageIndex through getData. The list is handled by handler state 1, not here.
		 */
		@Override
		protected ArrayList<Goods> doInBackground(Integer... id) {
			isLoading = true;
			ArrayList<Goods> tmpListGoods;
			if (isFavedGoodslist) {// 我的收藏商品列表
				DBGoods goods = new DBGoods(mcontext);
				tmpListGoods = goods.getList(iq_common.goodsSaveType_Faved);
			} else {
				tmpListGoods = getData();
			}
			return tmpListGoods;
		}

		@Override
		protected void onPreExecute() {
			// While isScroll is false the top progress bar shows; once a shop or all-goods page
			// has been added, isScroll is true and the bottom loading layout shows instead.
			if (!isScroll) {
				progressbar.setVisibility(View.VISIBLE);
			} else {
				progressLayout.setVisibility(View.VISIBLE);
			}
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(ArrayList<Goods> result) {
			Utility.WriteLog(TAG, "list size is :" + result.size());
			isLoading = false;
			if (isScroll) {
				progressLayout.setVisibility(android.view.View.GONE);
			}
			// The list travels as a parcelable ArrayList under "list" with state 1, so Goods must
			// be Parcelable.
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("state", 1);
			b.putParcelableArrayList("list", result);
			msg.setData(b);
			handler.sendMessage(msg);

		}

	}

	/**
	 * All goods are fetched by page and category with a fixed "1" argument; a shop list adds the
	 * shop id, the application's city id and sorttype.
	 */
	ArrayList<Goods> getData() {
		if (isAll) {
			// 全部商品列表
			return Goods.getGoodsAllList(String.valueOf(pageIndex), String.valueOf(iq_common.goodsPageSize), "1",customid);
		} else {
			return Goods.getGoodsList(this.shopID, global.getCityId(), "", String.valueOf(pageIndex), String.valueOf(iq_common.goodsPageSize), sorttype, customid);
		}
	}

	private Context mcontext;

	/**
	 * Bound to the main looper; background tasks and the banner timer report here, and the "state"
	 * int in the message data selects the branch.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int state = msg.getData().getInt("state");
			switch (state) {
			// An empty page shows a no-result toast and breaks out early, which also skips the
			// one-time creation of the banner and galleries below.
			case 1: {
				progressbar.setVisibility(android.view.View.INVISIBLE);
				ArrayList<Goods> tmplist = msg.getData().getParcelableArrayList("list");
				if(tmplist.size()<1){
					if (isFavedGoodslist) {
						Utility.showToast(mcontext, getString(R.string.favgoodsnoresult),Toast.LENGTH_LONG);
					} else {
						Utility.showToast(mcontext, getString(R.string.noresult),Toast.LENGTH_LONG);
					}
					break;
				}
				Utility.WriteLog(TAG, "state is finish");
				if (!isFavedGoodslist) {// 我的收藏商品列表
					// The page count is read once from the first item of the first non-empty page
					// after a refresh, and later pages reuse it. A page is appended only while
					// pageIndex does not exceed it; e.g. pagecount 3 accepts pages 1 to 3.
					if (pager == null && tmplist.size() > 0) {
						pager = tmplist.get(0).pager;
						Utility.WriteLog(TAG, "page size:" + pager.pagecount);

					}
					if (pager != null && pager.pagecount >= pageIndex) {
						for (Goods tmp : tmplist) {
							goodslist.add(tmp);
						}
						if (goodslist.size() > 0) {
							AddItemToContainer(pageIndex, page_count, tmplist);
							isScroll = true;
						} else {
							isScroll = false;
							Utility.showToast(mcontext, getString(R.string.noResult));
						}
					}

				} else {
					// Favourites arrive as one list, so isScroll stays false and the top progress
					// bar keeps being used.
					if (tmplist.size()>=1) {
						for (Goods tmp : tmplist) {
							goodslist.add(tmp);
						}
						Utility.WriteLog(TAG, "list count :" + goodslist.size());
						if (goodslist.size() > 0) {
							AddItemToContainer(pageIndex, page_count, tmplist);
							isScroll = false;
						} else {
							isScroll = false;
							Utility.showToast(mcontext, getString(R.string.noResult));
						}
					} else {
						Utility.showToast(mcontext, getString(R.string.favgoodsnoresult),Toast.LENGTH_LONG);
					}

				}
				// Runs once per activity: it builds the banner and the sort gallery and starts the
				// category fetch, then clears isFirstIn. Later refreshes keep these galleries.
				if (pageIndex == 1&&isFirstIn) {
					createPlistView();
					createSortTools();
					new getGoodsCid().execute();
					isFirstIn=false;
				}
			}
				break;
			// Result of AddShopTask. A nonzero flag means success: the local table is changed to
			// match isAdd and iq_common.isFavedChange is raised. Zero shows a failure toast and
			// flips the checkbox back.
			case 3: {
				int ret = msg.getData().getInt("flag");
				if (ret != 0) {
					DBBranchUser dbbranchuser = new DBBranchUser(mcontext);
					BranchUser branchuser = new BranchUser();
					branchuser.shopid= shopID;
					branchuser.shopname = shopName;
					if (isAdd) {
						dbbranchuser.updateData(branchuser);
					} else {
						dbbranchuser.deleteByShopid(shopID);
					}
					iq_common.isFavedChange = true;
				} else {
					Utility.showToast(mcontext, "操作失败，请再试试看");
					checkbox.setChecked(!checkbox.isChecked());
				}
				progressbar.setVisibility(android.view.View.INVISIBLE);
			}
				break;
			// Posted by the banner timer, so the selection change happens on the main thread.
			case 8:
				plistgallery.setSelection(msg.getData().getInt("idx"));
				break;
			case 11: {
				Utility.showToast(mcontext, getString(R.string.alert_checkin_waiting));
				iq_common.mSoundManager.playSound(5);
			}
				break;
			// Clears iq_common.shopThreadflag; only a false status is reported, with a toast and
			// sound 6.
			case 12: {
				iq_common.shopThreadflag = 0;
				boolean shopThreadStat = msg.getData().getBoolean("shopThreadStat");
				if (shopThreadStat == false) {
					Utility.showToast(mcontext, getString(R.string.alert_checkin_error));
					iq_common.mSoundManager.playSound(6);
				}
			}
				break;
			}

		}
	};

	/**
	 * Reads the list mode and shop from the intent. A shop list needs a shop id: outside the
	 * favourites and all-goods modes, a missing or empty id shows an error toast and finishes.
	 */
	private void getParameters() {
		Intent from = getIntent();
		isAll = from.getBooleanExtra("isall", false);
		isFavedGoodslist = from.getBooleanExtra("isfaved", false);
		Utility.WriteLog(TAG, "isFavedGoodslist:" + isFavedGoodslist);
		shopID = from.getStringExtra("shopid");
		shopName = from.getStringExtra("shopname");
		isNearList = from.getBooleanExtra("isnear", false);
		if ((isFavedGoodslist == false) && (isAll == false)&&(shopID==null||shopID.length()==0)) {
			Utility.showToast(this, getString(R.string.Error_Code_1));
			finish();
		}
	}

	/**
	 * 初始化布局
	 * */
	private void InitLayout() {
		// Called from onCreate and again by each RefreshData; it looks up views, attaches scroll
		// callbacks, creates FlowViewhandler and builds one vertical column layout per column.
		waterfall_layout = (RelativeLayout) findViewById(R.id.waterfall_layout);
		progressLayout = (LinearLayout) findViewById(R.id.loading);
		waterfall_scroll = (LazyScrollView) findViewById(R.id.waterfall_scroll);
		waterfall_scroll.getView();
		waterfall_scroll.setOnScrollListener(new LazyScrollView.OnScrollListener() {

			// Asks for the next page only when a page count is known, more pages remain and no
			// fetch is running. pageIndex is raised before the fetch so getData sends the new
			// number. With no pager yet, or e.g. at page 3 of 3, the end-of-data toast shows.
			@Override
			public void onBottom() {
				// Refresh
				if (pager != null && pageIndex < pager.pagecount) {
					if (!isLoading) {
						isScroll = true;
						pageIndex++;
						bindTask = new bindData().execute();
					}
				} else {
					Utility.showToast(mcontext, getString(R.string.alert_dataend));
				}
			}

			// 滚动到顶部
			@Override
			public void onTop() {
				Log.d("LazyScroll", "Scroll to top");
				// The banner container is shown only at the top and hidden while scrolling; plist
				// is assigned in createPlistView.
				plist.setVisibility(View.VISIBLE);
			}

			// 滚动
			@Override
			public void onScroll() {
				Log.d("LazyScroll", "Scroll");
				plist.setVisibility(View.GONE);
			}

			@Override
			public void onAutoScroll() {
				// 自动滚动，图片加载，回收
				Utility.WriteLog(TAG,"onAutoscrool goodssize"+goodslist.size());
				// Visible area in scroll coordinates. Each tile in iviews that intersects it gets
				// its bitmap reloaded if it has none; every other tile's bitmap is recycled, so
				// image memory is held only for tiles in view.
				Rect bounds = new Rect();
				Rect scrollBounds = new Rect(waterfall_scroll.getScrollX(), waterfall_scroll.getScrollY(), waterfall_scroll.getScrollX() + waterfall_scroll.getWidth(), waterfall_scroll.getScrollY()
						+ waterfall_scroll.getHeight());
				for (int i = 0; i < goodslist.size(); i++) {
					FlowView_WithText v = iviews.get(i);
					if (v != null) {
						v.getHitRect(bounds);
						if (Rect.intersects(scrollBounds, bounds)) {
							if (v.bitmap == null)
								v.Reload();
						} else {
							v.recycle();
							Utility.WriteLog(TAG,"bitmap recycle");
						}
					}
				}
			}

			@Override
			public void onMoveUp() {
				toolsGallery.setVisibility(View.VISIBLE);
				// stoolsGallery is created only after categories load, so it can still be null
				// here.
				if (stoolsGallery != null)
					stoolsGallery.setVisibility(View.VISIBLE);
			}

			@Override
			public void onMoveDown() {
				toolsGallery.setVisibility(View.GONE);
				if (stoolsGallery != null)
					stoolsGallery.setVisibility(View.GONE);
			}

		});
		waterfall_container = (LinearLayout) findViewById(R.id.waterfall_container);
		// Created on the main thread, where InitLayout runs. A tile sends what 1 with itself in
		// obj and its height in arg2; it is assigned the currently shortest column, which then
		// grows. E.g. heights {900, 640} and a 480 tile pick column 1, giving {900, 1120}. Only
		// then does the tile enter iviews and pins.
		FlowViewhandler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
			}

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1: {
					FlowView_WithText v = (FlowView_WithText) msg.obj;
					int _h = msg.arg2;
					String fname = v.getFlowTag().getFileName();
					int column_index = GetMinValue(column_height);
					v.setColumnIndex(column_index);
					column_height[column_index] += _h;
					pins.put(v.getId(), fname);
					iviews.put(v.getId(), v);
				}
					break;
				}
			}

			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				return super.sendMessageAtTime(msg, uptimeMillis);
			}
		};
		waterfall_items = new ArrayList<LinearLayout>();
		display = this.getWindowManager().getDefaultDisplay();
		// E.g. a 720-pixel-wide display gives two 360-pixel columns.
		itemWidth = display.getWidth() / column_count;
		for (int i = 0; i < column_count; i++) {
			LinearLayout itemLayout = new LinearLayout(this);
			LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			itemParam.width = itemWidth;
			itemParam.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			itemLayout.setPadding(2, 2, 2, 2);
			itemLayout.setOrientation(LinearLayout.VERTICAL);
			itemLayout.setLayoutParams(itemParam);
			waterfall_items.add(itemLayout);
			waterfall_container.addView(itemLayout);
		}

	}

	/**
	 * 添加图片 到挂布局
	 * */
	private void AddItemToContainer(int pageindex, int pagecount, ArrayList<Goods> list) {
		// Adds one page's goods in order. The column j cycles 0, 1, 0, 1 and restarts at 0 for
		// each page, while id and row come from loaded_count.
		int j = 0;
		for (int i = 0; i < list.size();j++,i++) {
			if (j >= column_count) {
				j = 0;
			}
			// Row is ceil(loaded_count / column_count); with two columns, counts 0, 1, 2, 3 give
			// rows 0, 1, 1, 2.
			int rowindex = (int) Math.ceil((double) loaded_count / column_count);
			String imageurl = list.get(i).imageurl;
			AddImage(imageurl, j, rowindex, loaded_count, list.get(i).goodsbrief, list.get(i).YouHuiICode, list.get(i).height,
					list.get(i).width, list.get(i).taobaoid, list.get(i).lable);

			loaded_count++;
		}
	}

	private void AddImage(String filename, int columnIndex, int rowIndex, int id, String goodsbrief, String youhuiprice,
			int height, int width, String taobaoid, String goodslable) {
		FlowView_WithText item = (FlowView_WithText) LayoutInflater.from(this).inflate(R.layout.waterfallitem, null);

		// Scales the image to the column width and keeps its aspect ratio, with integer division;
		// e.g. itemWidth 360 and a 300-wide, 400-high image give 480. A width of 0 throws
		// ArithmeticException.
		int newheight = itemWidth * height / width;

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(itemWidth, newheight);

		item.setLayoutParams(lp);
		item.setColumnIndex(columnIndex);
		item.setRowIndex(rowIndex);
		// The id is the tile's index in goodslist, which keys iviews and pins and is sent as the
		// detail position.
		item.setId(id);
		item.setViewHandler(FlowViewhandler);

		// Carries what the tile needs to load its image and label itself: file name, sizes, shop,
		// brief, price, id and label.
		FlowTag param = new FlowTag();

		param.setFlowId(id);
		param.setAssetManager(asset_manager);
		param.setFileName(filename);
		param.setItemWidth(itemWidth);
		param.setItemHight(height);
		param.setShopid(shopID);
		param.setShopname(shopName);
		param.setGoodsbreif(goodsbrief);
		param.setYouhuiprice(youhuiprice);
		param.setTaobaoid(taobaoid);
		param.setGoodslable(goodslable);
		item.setFlowTag(param);
		// Loading starts before the tile is added to its column; the tile later reports its height
		// to FlowViewhandler.
		item.LoadImage();
		// Opens the detail screen at this tile's index. The whole list goes through the static
		// iq_common.list, not the intent, together with the current page, mode, shop, sort and
		// category; iq_common.dataCache is emptied first.
		item.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mcontext, goodsDetail.class);
				intent.putExtra("position", id);
				intent.putExtra("channel", 1);
				intent.putExtra("pageindex", pageIndex);
				intent.putExtra("isall", isAll);
				intent.putExtra("isfaved", isFavedGoodslist);
				iq_common.list = goodslist;
				intent.putExtra("shopid", shopID);
				intent.putExtra("shopname", shopName);
				intent.putExtra("sorttype", sorttype);
				intent.putExtra("customid", customid);
				iq_common.dataCache.clear();
				startActivityForResult(intent, 1);
			}
		});

		waterfall_items.get(columnIndex).addView(item);

	}

	/**
	 * 获取数组中最小值的下标
	 * */
	private int GetMinValue(int[] array) {
		// Returns the first index holding the smallest value, so ties keep the lower index: {500,
		// 500} gives 0 and {700, 480} gives 1. An empty array returns 0.
		int m = 0;
		int length = array.length;
		for (int i = 0; i < length; ++i) {
			if (array[i] < array[m])
				m = i;
		}
		return m;
	}

	/**
	 * 回收当前所有图片内存
	 * */
	private void releaseAllBitmap() {
		// Recycles each tracked tile's bitmap that is present and not already recycled.
		for (FlowView_WithText item : iviews.values()) {
			if (item.bitmap != null && !item.bitmap.isRecycled()) {
				item.bitmap.recycle();
			}
			iviews.remove(item);
		}
	}

	/**
	 * The banner timer exists only if a banner was shown, so it is cancelled only then.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseAllBitmap();
		if (bannerTimer != null)
			setGalleryMovie(false);
	}

	/**
	 * Fetches the shop's categories off the main thread, replacing cidlist; the category gallery
	 * is built only when at least one comes back.
	 */
	private class getGoodsCid extends AsyncTask<String, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (cidlist != null && cidlist.size() > 0) {
				// isFirstLoad turns false before the gallery reports its first selection, so that
				// selection reloads the list with the first category.
				createCidTools();
				isFirstLoad=false;
			}

			super.onPostExecute(result);
		}

		@Override
		protected Integer doInBackground(String... params) {
			cidlist.clear();
			cidlist = goodscid.getListCid(shopID, "");
			return cidlist != null ? cidlist.size() : 0;
		}

	}

	/**
	 * Loads the promotions for the shop id in params[0], replacing myplist, with its own progress
	 * bar; the banner is set up only for a non-empty list.
	 */
	private class getBranchProjectList extends AsyncTask<String, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			plistprogressbar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Integer result) {
			plistprogressbar.setVisibility(View.GONE);
			Utility.WriteLog(TAG, "myplist:" + result);

			if (myplist != null && myplist.size() > 0) {
				setGalleryView();
			}

			super.onPostExecute(result);
		}

		@Override
		protected Integer doInBackground(String... params) {
			myplist.clear();
			myplist = Branch_Promotion.GetBranchList(params[0]);
			return myplist != null ? myplist.size() : 0;
		}

	}

	/**
	 * Fetches a scan result for ids[0] and ids[1] with the phone id; on an exception the field res
	 * keeps its earlier value, null if none, and that is returned and posted with state 6.
	 */
	private class getScanTask extends AsyncTask<String, Integer, result> {

		@Override
		protected result doInBackground(String... ids) {

			try {
				res = Goods.getGoodsScan(ids[0], global.getPhoneId(), ids[1]);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return res;
		}

		@Override
		protected void onPreExecute() {
			progressbar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(result res) {
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("state", 6);
			b.putParcelable("res", res);
			msg.setData(b);
			handler.sendMessage(msg);

		}

	}

	/**
	 * Builds a one-item JSON array with targetid shopID and action 0 to add or 1 to remove, chosen
	 * by params[0], and sends it with the phone id. The integer result goes to handler state 3 as
	 * "flag".
	 */
	private class AddShopTask extends AsyncTask<Boolean, Integer, Integer> {

		@Override
		protected Integer doInBackground(Boolean... params) {
			// 异步执行部分
			JSONArray updatelist = new JSONArray();
			JSONObject jsonobj = new JSONObject();
			try {
				jsonobj.put("targetid", shopID);
				if (params[0] == true) {
					jsonobj.put("action", 0);
				} else {
					jsonobj.put("action", 1);
				}
				updatelist.put(jsonobj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return TbPhoneUser.AddFaveShops(global.getPhoneId(), "1", updatelist);
		}

		@Override
		protected void onPostExecute(Integer result) {

			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("state", 3);
			b.putInt("flag", result);
			msg.setData(b);
			handler.sendMessage(msg);

		}

		@Override
		protected void onPreExecute() {
			progressbar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

	}

	/**
	 * Looks up the banner views, then starts the promotion fetch; setGalleryView runs when it
	 * returns data.
	 */
	void createPlistView() {
		plist = (RelativeLayout) findViewById(R.id.plist);
		plistprogressbar = (ProgressBar) findViewById(R.id.ProgressBar01);
		plistgallery = (myGallery) findViewById(R.id.listGallery);
		imagelist = (LinearLayout) findViewById(R.id.imagelist);
		new getBranchProjectList().execute(shopID);
	}

	/**
	 * true starts a timer that fires at once and then every 10 seconds and steps the banner to the
	 * next position, wrapping to 0; e.g. with 4 items position 3 goes to 0. After a touch, the
	 * next tick first sleeps 20 seconds on the timer thread. false cancels the timer.
	 */
	private void setGalleryMovie(boolean flag) {
		if (flag) {
			bannerTimer = new Timer();
			bannerTimer.schedule(new TimerTask() {
				// The item count is read once, when the timer is started.
				int count = imageadapter.getCount();
				int idx = 0;

				@Override
				public void run() {
					if (isOnTouch) {
						try {
							Thread.sleep(20000);
							isOnTouch = false;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					idx = plistgallery.getSelectedItemPosition();
					idx = idx + 1;
					if (idx >= count) {
						idx = 0;
					}
					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("state", 8);
					b.putInt("idx", idx);
					msg.setData(b);
					handler.sendMessage(msg);
				}
			}, 0, 10000L);
		} else {
			bannerTimer.cancel();
		}
	}

	/**
	 * Rebuilds the dot indicator with count 10-pixel dots; only the dot at index id uses the "on"
	 * drawable.
	 */
	void createImageView(int id, int count) {
		imagelist = (LinearLayout) findViewById(R.id.imagelist);
		imagelist.removeAllViews();
		LinearLayout.LayoutParams WClayoutParams = new LinearLayout.LayoutParams(10, 10);
		WClayoutParams.setMargins(10, 3, 10, 3);
		for (int i = 0; i < count; i++) {
			ImageView imageview = new ImageView(this);
			if (i == id) {
				imageview.setBackgroundResource(R.drawable.pagecontroll_on);
			} else {
				imageview.setBackgroundResource(R.drawable.pagecontroll_off);
			}
			imagelist.addView(imageview, WClayoutParams);
		}
	}

	/**
	 * Shows the banner, attaches the promotion adapter, draws dots for position 0, moves the list
	 * below the banner and starts auto-rotation. Selection and touch keep the dots in step, and a
	 * touch sets isOnTouch to pause rotation. onTouch returns false, so the gallery still handles
	 * the gesture.
	 */
	void setGalleryView() {
		plist.setVisibility(View.VISIBLE);
		plistgallery.setVisibility(View.VISIBLE);
		plistgallery.setHorizontalFadingEdgeEnabled(false);
		imageadapter = new branchImageAdapter(mcontext, 0, myplist, 1, true);
		plistgallery.setAdapter(imageadapter);
		createImageView(0, plistgallery.getCount());
		setXlistViewBleow(plist.getId());
		setGalleryMovie(true);
		plistgallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				int idx = plistgallery.getSelectedItemPosition();
				createImageView(idx, plistgallery.getCount());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		plistgallery.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int idx = plistgallery.getSelectedItemPosition();
				createImageView(idx, plistgallery.getCount());
				isOnTouch = true;
				return false;
			}
		});
		plistgallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, // The AdapterView
															// where the click
															// happened
					View v, // The view within the AdapterView that was clicked
					int position, // The position of the view in the adapter
					long id) {
				// Positions past the end of myplist are ignored; a valid click opens the
				// promotion's url in WebViewActivity.
				if (position < myplist.size()) {
					Branch_Promotion item = myplist.get(position);
					Intent intent = new Intent(mcontext, WebViewActivity.class);
					intent.putExtra("urlStr", item.url);
					intent.putExtra("projectname", item.branchname);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Adds a BELOW rule to the list layout's existing params so it sits under the view with the
	 * given id.
	 */
	private void setXlistViewBleow(int id) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) waterfall_layout.getLayoutParams();
		lp.addRule(RelativeLayout.BELOW, id);
		waterfall_layout.setLayoutParams(lp);
	}

	/**
	 * Each selection stores its position in cidToShowIndex and starts a thread; the handler it
	 * messages is created on the main thread inside this callback.
	 */
	private void createCidTools() {
		stoolsGallery = (Gallery) findViewById(R.id.stools);
		cidadapter = new cidToolsAdapter((Activity) mcontext, cidlist);
		stoolsGallery.setVisibility(View.VISIBLE);
		stoolsGallery.setAdapter(cidadapter);
		stoolsGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				cidToShowIndex = position;
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// cidShowingIndex starts at -1, so the first settled selection passes; a
						// reload also needs the category id to differ from customid.
						if (cidShowingIndex != cidToShowIndex) {
							cidShowingIndex = cidToShowIndex;
							goodscid item = cidlist.get(position);
							if (!customid.equals(item.customid)) {
								customid = item.customid;
								if(!isFirstLoad)
								RefreshData();
							}
						}
					}
				};
				Thread checkChange = new Thread() {
					@Override
					public void run() {
						// The selection must stay unchanged for CID_TIME_OUT_DISPLAY ms before the
						// handler runs. Flinging through several categories therefore reloads only
						// for the last one.
						int myIndex = cidToShowIndex;
						try {
							sleep(CID_TIME_OUT_DISPLAY);
							if (myIndex == cidToShowIndex) {
								handler.sendEmptyMessage(0);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				};
				checkChange.start();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Builds the sort gallery from toolsitem's list; a settled selection with a new value changes
	 * sorttype and reloads.
	 */
	private void createSortTools() {
		toolsGallery = (Gallery) findViewById(R.id.tools);
		toolslist = toolsitem.createToolsItemList(mcontext);
		toolsadapter = new SortToolsAdapter((Activity) mcontext, toolslist);
		toolsGallery.setVisibility(View.VISIBLE);
		toolsGallery.setAdapter(toolsadapter);
		// The initial selection follows the list's parity: an even count selects position 1, an
		// odd count position 2; e.g. 5 items select 2.
		int choice = toolslist.size() % 2;
		toolsGallery.setSelection(choice + 1);

		toolsGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
			}
		});
		toolsGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Same settle scheme as the category gallery, with TIME_OUT_DISPLAY ms and
				// showingIndex.
				toShowIndex = position;
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (showingIndex != toShowIndex) {
							showingIndex = toShowIndex;
							toolsitem item = toolslist.get(position);
							if (!sorttype.equals(item.value)) {
								sorttype = item.value;
								// isFirstIn is cleared in the same handler message that builds
								// this gallery, before any 300 ms check can arrive, so the first
								// settled selection reloads if its value differs from sorttype.
								if(!isFirstIn)
								RefreshData();
							}
						}
					}
				};
				Thread checkChange = new Thread() {
					@Override
					public void run() {
						int myIndex = toShowIndex;
						try {
							sleep(TIME_OUT_DISPLAY);
							if (myIndex == toShowIndex) {
								handler.sendEmptyMessage(0);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				};
				checkChange.start();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

}

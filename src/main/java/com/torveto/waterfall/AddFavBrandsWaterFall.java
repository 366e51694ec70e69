/*
 * Shows shops from a paged server list as a scrolling grid of three image columns, where tapping a
 * tile adds that shop to, or removes it from, the local favourites table and sends the same change
 * to the server. RefreshData resets all paging and view state and starts a bindData fetch for a
 * page. Its result reaches the main-thread handler as state 1, which appends the tiles through
 * AddItemToContainer and AddImage. Reaching the bottom of the scroll view fetches the next page
 * until PageIndex reaches the pager's page count. onAutoScroll, onPause and onResume free or
 * reload tile bitmaps, depending on whether the tiles are on screen.
 */
package com.torveto.waterfall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torveto.R;
import com.torveto.activity.AddFav;
import com.torveto.db.DBBranchUser;
import com.torveto.entity.BranchUser;
import com.torveto.entity.Goods;
import com.torveto.entity.Pager;
import com.torveto.entity.TbPhoneUser;
import com.torveto.entity.result;
import com.torveto.service.myService;
import com.torveto.util.Global;
import com.torveto.util.Utility;
import com.torveto.util.iq_common;
import com.torveto.waterfall.LazyScrollView.OnScrollListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddFavBrandsWaterFall extends Activity {

	iq_common ic = new iq_common();
	/**
	 * Filled once when the activity object is built and then passed with every countPage call.
	 */
	private String ids = ic.getIDS();
	/**
	 * Static, so its value is shared by every instance; onStop copies it into iq_common.prePage.
	 */
	private static String currentPage = "2";

	LayoutInflater mLayoutInflater;
	private LazyScrollView waterfall_scroll;
	private LinearLayout progressLayout;
	private LinearLayout waterfall_container;
	private Display display;
	// 每列的宽度
	private int itemWidth;
	// 列数
	private int column_count = 3;
	// 每页数据
	private int page_count = 30;
	// 保存每列的高度，便于定位当前最短列
	private int[] column_height;
	private String TAG = "AddFavBrandsWaterFall";
	// 页码标记
	private int PageIndex = 1;
	private String shopID = "";
	private String shopName = "";
	private boolean isAdd = true;
	/**
	 * False on the first fetch, so the title progress bar shows; once true, fetches show the
	 * bottom loading layout instead.
	 */
	private boolean isScroll = false;
	private boolean isAll = false;
	private boolean isEditMode = false;
	/**
	 * Taken from the first item of the first page after each refresh; null means no page has
	 * arrived yet.
	 */
	private Pager pager;
	Button addbtn, delbtn, okbtn;
	ProgressBar progressbar;
	LinearLayout viewbtn;
	Global global;
	/**
	 * Holds every shop added since the last refresh, in arrival order, so index i matches the view
	 * id i given in AddImage.
	 */
	ArrayList<BranchUser> branchUserList = new ArrayList<BranchUser>();
	result res = null;
	Handler FlowViewhandler;

	// 存放瀑布流项目
	private ArrayList<LinearLayout> waterfall_items = new ArrayList<LinearLayout>();
	// 缩略图管理器
	private HashMap<Integer, AddFav_Brand_FlowView_WithText> iviews = new HashMap<Integer, AddFav_Brand_FlowView_WithText>();
	/**
	 * Maps a view id to its image file name; filled when a tile reports that its image has loaded.
	 */
	private HashMap<Integer, String> pins = new HashMap<Integer, String>();

	// 数据加载状态标记
	private boolean isLoading = false;
	// Counts the RefreshData calls; the handler drops a page fetched before the latest one.
	private int refreshCount = 0;
	// 已经加载的数量
	private int loaded_count = 0;
	private Context mcontext;
	private AssetManager asset_manager;
	DBBranchUser dbbranchuser = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favbrand_watermain);
		mcontext = AddFavBrandsWaterFall.this;
		// Must run before RefreshData, because bindData.onPreExecute shows the progressbar that
		// getView looks up.
		getView();
		iviews = new HashMap<Integer, AddFav_Brand_FlowView_WithText>();
		column_height = new int[column_count];
		pins = new HashMap<Integer, String>();
		asset_manager = getAssets();
		global = (Global) getApplication();
		iq_common.getDisplayMetrics(mcontext);
		getParameters();
		// waterfall_container is set here, and RefreshData calls removeAllViews on it, so this
		// call must come before RefreshData.
		InitLayout();
		RefreshData();
		onEventStart();
	}

	private void onEventStart() {
		MobclickAgent.onEventBegin(this, iq_common.eventBrandlist, "oncreate");
		// The "1" marks the start of the page visit; onStop sends "2" for its end.
		ic.countPage(mcontext, currentPage, iq_common.prePage, "", "1", ids);

	}

	@Override
	protected void onStop() {
		MobclickAgent.onEventEnd(this, iq_common.eventBrandlist, "onend");
		ic.countPage(mcontext, currentPage, iq_common.prePage, "", "2", ids);
		// Stores this screen's code as the previous page for the next screen's count.
		iq_common.prePage = currentPage;
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Loads again the bitmaps that onPause released.
		for (AddFav_Brand_FlowView_WithText v : iviews.values())
			v.Reload();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Bitmaps are freed whenever the screen leaves the foreground. onResume loads them again.
		releaseAllBitmap();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is taken here without calling super, and false reports the key as unhandled, so the
		// activity's own back handling does not run from this method.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			return false;
		} else
			return super.onKeyDown(keyCode, event);
	}

	void getView() {
		// Local favourites table; AddImage checks it to decide whether each tile shows its mark.
		dbbranchuser = new DBBranchUser(mcontext);
		viewbtn = (LinearLayout) findViewById(R.id.viewbtn);
		viewbtn.setVisibility(View.GONE);

		addbtn = (Button) findViewById(R.id.addbtn);
		delbtn = (Button) findViewById(R.id.delbtn);
		okbtn = (Button) findViewById(R.id.okbtn);

		addbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(mcontext, AddFav.class);
				// Opens AddFav with request code 1.
				startActivityForResult(intent, 1);
			}

		});
		delbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Utility.WriteLog(TAG, "iviews.length:" + iviews.size());
				// Only reveals the ok button; okbtn's handler then reloads the list and hides it
				// again.
				okbtn.setVisibility(View.VISIBLE);

			}
		});
		okbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				RefreshData();
				delbtn.setVisibility(View.VISIBLE);
				okbtn.setVisibility(View.GONE);

				isEditMode = false;
			}

		});
		progressbar = (ProgressBar) findViewById(R.id.home_progress);
		ImageButton title_reload = (ImageButton) findViewById(R.id.title_reload);
		title_reload.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				RefreshData();

			}
		});
		Button titleBack = (Button) findViewById(R.id.title_back);
		titleBack.setVisibility(Button.GONE);
		Button titleButton = (Button) findViewById(R.id.title_back_done);
		titleButton.setVisibility(Button.VISIBLE);
		titleButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent0 = new Intent();
				// The title's done button closes the screen with result code 1 and an intent whose
				// flags are 1.
				intent0.setFlags(1);
				setResult(1, intent0);
				finish();

			}
		});
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.title5));

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.titlebar);

	}

	// 刷新数据
	void RefreshData() {
		refreshCount++;
		// Bitmaps are released before iviews is cleared, because once the map is empty those views
		// can no longer be reached to recycle.
		releaseAllBitmap();
		// loaded_count and PageIndex start again, so new tile ids and the next fetch begin at 0
		// and page 1.
		loaded_count = 0;
		column_height = new int[column_count];
		branchUserList.clear();
		waterfall_items.clear();
		iviews.clear();
		pins.clear();
		PageIndex = 1;
		pager = null;
		// Columns are removed and InitLayout builds fresh, empty ones and a new FlowViewhandler
		// before the first page is fetched.
		waterfall_container.removeAllViews();
		InitLayout();
		new bindData().execute();
	}

	private ArrayList<BranchUser> getshopData() {
		// Fetches page PageIndex with the page size parsed from iq_common.brandsPageSize;
		// Integer.parseInt throws if that string is not a whole number.
		return BranchUser.listShop("",
				PageIndex, Integer.parseInt(iq_common.brandsPageSize), 0);
	}

	private void getParameters() {
		Intent intent = getIntent();

	}

	private void InitLayout() {
		progressLayout = (LinearLayout) findViewById(R.id.loading);
		waterfall_scroll = (LazyScrollView) findViewById(R.id.waterfall_scroll);
		waterfall_scroll.getView();
		waterfall_scroll.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onTop() {
				Log.d("LazyScroll", "Scroll to top");
			}

			@Override
			public void onScroll() {
				Log.d("LazyScroll", "Scroll");
			}

			@Override
			public void onBottom() {
				// With 3 pages and PageIndex 3, or before the first page has set pager, the
				// end-of-data toast shows and no fetch starts.
				if ((pager == null) || (PageIndex >= pager.pagecount)) {

					Utility.showToast(mcontext,
							getString(R.string.alert_dataend));
					return;
				}

				// isLoading is set in onPreExecute and cleared in onPostExecute, so bottom events
				// during a fetch neither skip a page number nor start a second task.
				if (!isLoading) {
					isScroll = true;
					PageIndex++;

					new bindData().execute();
				}
			}

			@Override
			public void onAutoScroll() {
				// 计算缩略图的显示区域，刷新各个缩略图的显示状态
				Rect bounds = new Rect();
				// The visible window in scroll coordinates; scrollY 800 with height 1200 covers
				// 800 to 2000.
				Rect scrollBounds = new Rect(waterfall_scroll.getScrollX(),
						waterfall_scroll.getScrollY(), waterfall_scroll
								.getScrollX()
								+ waterfall_scroll.getWidth(), waterfall_scroll
								.getScrollY()
								+ waterfall_scroll.getHeight());
				// 遍历视图容器
				for (int i = 0; i < branchUserList.size(); i++) {
					// Ids were given from loaded_count in the same order shops were added to
					// branchUserList, so index i looks up the tile for shop i; ids not yet
					// reported by FlowViewhandler give null and are skipped.
					AddFav_Brand_FlowView_WithText v = iviews.get(i);
					if (v != null) {
						// 判断图片是否在可视区域内
						v.getHitRect(bounds);
						if (Rect.intersects(scrollBounds, bounds)) {
							// 加载此图片
							if (v.bitmap == null) {

								v.Reload();
							}
						} else {
							v.recycle();
						}
					}
				}
			}

			@Override
			public void onMoveUp() {
			}

			@Override
			public void onMoveDown() {
			}
		});
		waterfall_container = (LinearLayout) findViewById(R.id.waterfall_container);
		// Made again on each InitLayout, so every tile from AddImage posts to the handler built
		// with its columns.
		FlowViewhandler = new Handler() {

			@Override
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
			}

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 图片加载完成
				case 1:
					// Message what 1 carries the tile in obj and its height in arg2.
					AddFav_Brand_FlowView_WithText v = (AddFav_Brand_FlowView_WithText) msg.obj;
					int h = msg.arg2;
					String f = v.getFlowTag().getFileName();
					// Only records the shortest column on the tile and adds its height; the tile
					// stays in the column AddImage put it in.
					int columnIndex = GetMinValue(column_height);
					v.setColumnIndex(columnIndex);
					// 累加当前列的高度
					column_height[columnIndex] += h;
					pins.put(v.getId(), f);
					// Only tiles reported here become visible to onAutoScroll, releaseAllBitmap
					// and onResume.
					iviews.put(v.getId(), v);
					break;
				default:
					break;
				}
			}

			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				return super.sendMessageAtTime(msg, uptimeMillis);
			}

		};
		// 瀑布流列
		waterfall_items = new ArrayList<LinearLayout>();
		display = getWindowManager().getDefaultDisplay();
		// 每列宽
		itemWidth = display.getWidth() / column_count;

		// Builds one vertical LinearLayout of width itemWidth per column; a 720-pixel display
		// gives 240 each, with 2-pixel padding and margins.
		for (int i = 0; i < column_count; i++) {
			// 瀑布流布局，一列一个LinearLayout
			LinearLayout itemLayout = new LinearLayout(this);
			LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(
					itemWidth, LayoutParams.WRAP_CONTENT);
			itemParam.width = itemWidth;
			itemParam.height = LayoutParams.WRAP_CONTENT;
			// 列间距
			itemLayout.setPadding(2, 2, 2, 2);
			itemParam.setMargins(2, 2, 2, 2);

			itemLayout.setOrientation(LinearLayout.VERTICAL);
			itemLayout.setLayoutParams(itemParam);
			waterfall_items.add(itemLayout);
			waterfall_container.addView(itemLayout);
		}

	}

	// 数据绑定，瀑布流模式的图片展现
	private void AddItemToContainer(int pageindex, int pagecount,
			ArrayList<BranchUser> list) {
		// j starts from 0 again on each call, so every page fills columns round-robin from the
		// first column.
		int j = 0;
		for (int i = 0; i < list.size(); i++) {

			// 使用固定模数值来判别写入的列，以达到轮流写入的目的
			if (j >= column_count)
				j = 0;
			// Ceiling of loaded_count over 3: counts 0, 1, 3 and 4 give rows 0, 1, 1 and 2.
			int rowindex = (int) (Math.ceil((double) loaded_count
					/ column_count));
			String imageurl = list.get(i).imageurl;
			// 指定画面写入位置
			AddImage(imageurl, j++, rowindex, loaded_count, list.get(i), 120,
					160);
			// loaded_count is both the running tile count and the id of the next tile, across
			// pages until RefreshData.
			loaded_count++;
		}
	}

	// 添加图片
	private void AddImage(String filename, int columnIndex, int rowIndex,
			int id, final BranchUser empl, int height, int width) {
		// 利用加载了布局文件的inflater来获取布局中的元素。
		AddFav_Brand_FlowView_WithText item = (AddFav_Brand_FlowView_WithText) LayoutInflater
				.from(this).inflate(R.layout.add_brand_waterfallitem, null);
		// Scales the fixed 120 by 160 size to the column width; with itemWidth 240 the tile is 180
		// high.
		int newheight = itemWidth * height / width;
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(itemWidth,
				newheight);
		// 设置刚才定义的ImageParams
		item.setLayoutParams(lp);

		item.setColumnIndex(columnIndex);
		item.setRowIndex(rowIndex);
		item.setId(id);
		// 设置Handler
		item.setViewHandler(FlowViewhandler);
		// The tag carries the shop's data and image details that the tile reads when LoadImage
		// runs.
		FlowTag param = new FlowTag();
		param.setFlowId(id);
		param.setAssetManager(asset_manager);
		param.setFileName(filename);
		param.setItemWidth(itemWidth);
		param.setItemHight(height);
		param.setShopid(empl.shopid);
		param.setShopname(empl.shopname);
		param.setGoodsbreif(empl.shopname);
		param.renewCount = empl.renewCount;

		// 设置Tag
		item.setFlowTag(param);
		item.LoadImage();

		// The mark shows at once for shops already saved in the local favourites table.
		if (dbbranchuser.exist(empl.shopid)) {
			item.markview.setVisibility(View.VISIBLE);
		} else {
			item.markview.setVisibility(View.GONE);

		}
		// 添加用户点击事件
		item.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Set before AddShopTask is built, because the task copies shopID when it is
				// constructed.
				shopID = empl.shopid;
				Utility.WriteLog(TAG, "shopid:" + shopID);
				AddFav_Brand_FlowView_WithText item = (AddFav_Brand_FlowView_WithText) v;

				DBBranchUser dbuser = new DBBranchUser(mcontext);
				// Toggles the favourite: a saved shop is hidden, deleted and sent with false
				// (remove); otherwise it is marked, stored and sent with true (add).
				if (dbuser.exist(shopID)) {
					item.markview.setVisibility(View.GONE);
					dbuser.deleteByShopid(shopID);
					new AddShopTask().execute(false);
					Utility.WriteLog(TAG, "have rec:" + shopID);
				} else {
					item.markview.setVisibility(View.VISIBLE);
					dbuser.updateData(empl);
					new AddShopTask().execute(true);

					Utility.WriteLog(TAG, "not rec:" + shopID);

				}
			}
		});

		// columnIndex comes from the round-robin j, so it is always 0 to 2.
		waterfall_items.get(columnIndex).addView(item);
	}

	// 取得当前最短列的索引
	private int GetMinValue(int[] array) {
		// Returns the first lowest index: {10, 5, 5} gives 1, and an empty array gives 0.
		int m = 0;
		int length = array.length;
		for (int i = 0; i < length; ++i) {
			if (array[i] < array[m])
				m = i;
		}
		return m;
	}

	private void exitApp() {
		// The dialog is built on the parent activity; Yes finishes this screen with RESULT_OK and
		// stops myService, and No only closes the dialog.
		new AlertDialog.Builder(getParent())
				.setTitle(R.string.downTitle)
				.setIcon(R.drawable.logo)
				.setMessage(R.string.downExit)
				.setPositiveButton(R.string.downYes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								AddFavBrandsWaterFall.this.setResult(RESULT_OK);
								AddFavBrandsWaterFall.this.finish();
								// 停止后台服务
								Intent intent = new Intent(mcontext,
										myService.class);
								stopService(intent);
							}
						})
				.setNegativeButton(R.string.downNo,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	// 释放所有控件占用的bitmap
	private void releaseAllBitmap() {
		AddFav_Brand_FlowView_WithText item;
		Iterator<AddFav_Brand_FlowView_WithText> iterator = iviews.values()
				.iterator();
		while (iterator.hasNext()) {
			item = iterator.next();
			// recycle() also takes the bitmap off the view and sets it to null, so Reload fetches
			// it again.
			item.recycle();
			iviews.remove(item);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private class bindData extends
			AsyncTask<Integer, Integer, ArrayList<BranchUser>> {
		/**
		 * Copied from refreshCount when the task is built on the main thread, so the handler can
		 * tell whether a newer refresh has started since.
		 */
		private final int refresh = refreshCount;

		@Override
		protected ArrayList<BranchUser> doInBackground(Integer... params) {
			return getshopData();
		}

		@Override
		protected void onPreExecute() {
			// Set here on the main thread, so a second bottom event sees it at once.
			isLoading = true;
			// The first fetch after a refresh shows the title progress bar; paging fetches show
			// the bottom loading layout.
			if (!isScroll)
				progressbar.setVisibility(View.VISIBLE);
			else
				progressLayout.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(ArrayList<BranchUser> result) {
			Utility.WriteLog(TAG, "list size is :" + result.size());
			isLoading = false;
			if (isScroll) {
				progressLayout.setVisibility(View.GONE);
			}
			// The list goes through the handler as state 1 instead of being added here, so case 1
			// can check the refresh number first.
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("state", 1);
			b.putInt("refresh", refresh);
			b.putParcelableArrayList("list", result);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}

	private class AddShopTask extends AsyncTask<Boolean, Integer, Integer> {
		// The shop clicked when the task was made.
		private final String targetid = shopID;

		@Override
		protected Integer doInBackground(Boolean... params) {

			JSONArray updatelist = new JSONArray();
			JSONObject jsonobj = new JSONObject();
			try {
				// Only the one shop stored at construction is sent, as a single-item JSON array.
				jsonobj.put("targetid", targetid);
				// action 0 adds the shop and 1 removes it.
				if (params[0]) {
					jsonobj.put("action", 0);
				} else {
					jsonobj.put("action", 1);
				}

				updatelist.put(jsonobj);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Sends the list with the phone id and "1"; a JSONException only logs, and the list is
			// still sent.
			return TbPhoneUser
					.AddFaveShops(global.getPhoneId(), "1", updatelist);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The handler has no case for state 3, so it falls to default.
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("state", 3);
			b.putInt("flag", result);
			msg.setData(b);
			handler.sendMessage(msg);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}

	private class getScanTask extends AsyncTask<String, Integer, result> {

		@Override
		protected result doInBackground(String... params) {

			try {
				// On an exception res keeps its earlier value, which may be null or a result from
				// a former scan.
				res = Goods.getGoodsScan(params[0], global.getPhoneId(),
						params[1]);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return res;
		}

		@Override
		protected void onPostExecute(result res) {
			progressbar.setVisibility(View.GONE);
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("state", 6);
			// Posted as state 6, which the handler's switch sends to default.
			b.putParcelable("res", res);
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
	 * Bound to the main looper, so every case runs on the UI thread whichever task posts it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {

			int curState = msg.getData().getInt("state");
			switch (curState) {
			// Clears iq_common.shopThreadflag; when shopThreadStat is false it toasts an error and
			// plays sound 6.
			case 12:
				iq_common.shopThreadflag = 0;
				boolean shopThreadStat = msg.getData().getBoolean("shopThreadStat");
				if (false == shopThreadStat) {
					Utility.showToast(mcontext,
							getString(R.string.alert_checkin_error));
					iq_common.mSoundManager.playSound(6);
				}
				break;
			// Toasts a waiting notice and plays sound 5.
			case 11:
				Utility.showToast(mcontext,
						getString(R.string.alert_checkin_waiting));
				iq_common.mSoundManager.playSound(5);
				break;
			case 1:
				// Drops pages fetched before the most recent RefreshData, so an old page cannot
				// land in the new empty columns.
				if (msg.getData().getInt("refresh") != refreshCount)
					break;
				progressbar.setVisibility(View.INVISIBLE);

				ArrayList<BranchUser> tmplist = msg.getData()
						.getParcelableArrayList("list");

				if (tmplist.size() >= 1) {
					Utility.WriteLog(TAG, "state is finish");
					// pager is set only once per refresh, from the first item of the first
					// non-empty page.
					if (pager == null && tmplist.size() > 0) {
						pager = tmplist.get(0).pager;
					}

					if (!(pager == null)) {
						// With 3 pages in the pager, a result for PageIndex 4 is dropped without
						// tiles.
						if (pager.pagecount >= PageIndex) {
							for (BranchUser empl : tmplist) {
								branchUserList.add(empl);
							}
							// Once anything is shown, isScroll stays true, so later fetches use
							// the bottom loading layout; an empty list shows the no-result toast.
							if (branchUserList.size() > 0) {
								AddItemToContainer(PageIndex, page_count,
										tmplist);
								isScroll = true;
							} else {
								isScroll = false;
								Utility.showToast(mcontext,mcontext.getString(R.string.noResult));
							}
						}
					}
				}
				break;
			default:
				break;
			}
		}
	};
}

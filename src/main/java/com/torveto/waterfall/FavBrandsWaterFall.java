/*
 * Shows the phone user's favourite shops as a three-column picture wall and lets the user add or
 * remove them. RefreshData resets all paging and layout state and starts a bindData task. That
 * task's result goes through the main-thread handler, which stores each shop in branchUserList and
 * the local database and builds tiles through AddItemToContainer and AddImage. Each tile reports
 * back through FlowViewhandler once its picture is in, which records it in iviews so scrolling can
 * reload or recycle bitmaps and edit mode can show delete buttons. InitLayout must run before the
 * first RefreshData, since RefreshData clears the container that InitLayout looks up.
 */
package com.torveto.waterfall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torveto.R;
import com.torveto.db.DBBranchUser;
import com.torveto.entity.BranchUser;
import com.torveto.entity.Goods;
import com.torveto.entity.Pager;
import com.torveto.entity.TbPhoneUser;
import com.torveto.entity.result;
import com.torveto.gridWall.GoodsWaterFall2;
import com.torveto.main.IQksActivity;
import com.torveto.service.myService;
import com.torveto.util.Global;
import com.torveto.util.Utility;
import com.torveto.util.iq_common;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavBrandsWaterFall extends Activity {
	iq_common ic=new iq_common();
	/**
	 * Page key passed to countPage when this screen starts and stops, and stored as
	 * iq_common.prePage when it stops.
	 */
	private static String currentPage="2";
	private String ids=ic.getIDS();
	private Display display;
	private int itemWidth;
	/**
	 * Number of columns; itemWidth is the display width divided by this, e.g. a 720-pixel display
	 * gives 240.
	 */
	private int column_count = 3;
	private int page_count = 30;
	private String TAG = "FavBrandsWaterFall";
	/**
	 * 1-based page that the next bindData task fetches; reset to 1 on refresh and raised in
	 * onBottom.
	 */
	private int PageIndex=1;
	private LazyScrollView waterfall_scroll;
	private LinearLayout waterfall_container;
	private LinearLayout progressLayout;
	/**
	 * Summed tile heights per column, which FlowViewhandler uses to record each loaded tile on the
	 * shortest column.
	 */
	private int[] column_height;
	private String shopID="";
	private String shopName="";
	private boolean isAdd=true;
	/**
	 * When true, bindData shows the bottom loading layout instead of the top progress bar; cleared
	 * on refresh, set when a page is added or a bottom fetch starts.
	 */
	private boolean isScroll=false;
	private boolean isAll=false;
	/**
	 * While true, new tiles get a delete button and taps on tiles are ignored.
	 */
	private boolean isEditMode=false;
	ProgressBar progressbar;
	ArrayList<BranchUser> branchUserList=new ArrayList<BranchUser>();
	private RelativeLayout addmore;
	Button addbtn,delbtn,okbtn;
	private Pager pager;
	private AssetManager asset_manager;
	LayoutInflater mLayoutInflater;

	private Context mcontext;
	result res=null;
	Global global;
	private Handler FlowViewhandler;
	private ArrayList<LinearLayout> waterfall_items = new ArrayList<LinearLayout>();
	/**
	 * Tiles keyed by id, which equals their position in branchUserList; a tile is added only once
	 * it reports its loaded picture.
	 */
	private HashMap<Integer, Brand_FlowView_WithText> iviews = new HashMap<Integer, Brand_FlowView_WithText>();
	private HashMap<Integer, String> pins = new HashMap<Integer, String>();
	private boolean isLoading=false;
	// Counts the RefreshData calls; the handler drops a page fetched before the latest one.
	private int refreshCount=0;
	
	/**
	 * Tiles built since the last refresh; each new tile takes this as its id and derives its row
	 * from it.
	 */
	private int loaded_count = 0;
	/**
	 * Runs on the main looper, so task results are applied on the UI thread; cases 11 and 12 show
	 * toasts with sounds, and 12 also clears iq_common.shopThreadflag.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.getData().getInt("state")) {
			case 11:
				Utility.showToast(mcontext, getString(R.string.alert_checkin_waiting));
				iq_common.mSoundManager.playSound(5);
				break;
			case 12:
				iq_common.shopThreadflag=0;
				boolean shopThreadStat= msg.getData().getBoolean("shopThreadStat");
				if(!shopThreadStat){
					Utility.showToast(mcontext, getString(R.string.alert_checkin_error));
					iq_common.mSoundManager.playSound(6);
				}
				break;		
			case 1:
				// A page fetched for an earlier refresh is dropped, so a slow old result cannot
				// add shops to a rebuilt wall.
				if(msg.getData().getInt("refresh")!=refreshCount) break;
				progressbar.setVisibility(View.INVISIBLE);
				ArrayList<BranchUser> tmplist=msg
						.getData().getParcelableArrayList("list");
				Utility.WriteLog(TAG, "state is finish");
				// The pager comes from the first shop of the first non-empty page; an empty first
				// page leaves it null, which shows the add-more layout below.
				if(pager==null&&tmplist.size()>0){
					pager=tmplist.get(0).pager;
					Utility.WriteLog(TAG, "page size:"+pager.pagecount);
				}
				
				if(pager!=null){
				// Pages are appended only while PageIndex is within the page count, e.g. a
				// pagecount of 3 accepts pages 1 to 3.
				if(pager.pagecount>=PageIndex){
					
					DBBranchUser dbbranchuser =new DBBranchUser(mcontext);
					for(BranchUser empl:tmplist){
						branchUserList.add(empl);
						// Each shop is also written to the local database.
						dbbranchuser.updateData(empl);
					}
					// The size check is on the whole list, so once any shop is loaded, later pages
					// still go to the container.
					if(branchUserList.size()>0){
						AddItemToContainer(PageIndex, page_count, tmplist);
						isScroll=true;
					}else{
						isScroll=false;
						Utility.showToast(mcontext, getString(R.string.noResult));
					}
				}
				}else{
					addmore.setVisibility(View.VISIBLE);
				}
				break;
			}

		}
	};

	/**
	 * getView must come before InitLayout and RefreshData because they use progressbar and the
	 * buttons it finds, and mcontext is set before RefreshData because the handler and tasks use
	 * it.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favbrand_watermain);
		getView();
		iviews = new HashMap<Integer, Brand_FlowView_WithText>();
		column_height = new int[column_count];
		pins = new HashMap<Integer, String>();
		asset_manager = getAssets();
		global =(Global)getApplication();
		mcontext=this;
		iq_common.getDisplayMetrics(mcontext);
		getParameters();
		InitLayout();
		RefreshData();
		onEventStart();
	}
	
	/**
	 * 刷新結果(在AddFavBrandsWaterFall返回後進行)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for any request and result code, so an add screen closed without changes also
		// reloads the wall.
		RefreshData();
	}
	private void onEventStart(){
		MobclickAgent.onEventBegin(FavBrandsWaterFall.this, iq_common.eventBrandlist, "oncreate");
		ic.countPage(mcontext, currentPage, iq_common.prePage, "", "1", ids);
	}
	/**
	 * Reports the stop with flag "2" before storing currentPage as the previous page, so the count
	 * call still sees the page that was previous before this one.
	 */
	protected void onStop() {
		MobclickAgent.onEventEnd(FavBrandsWaterFall.this, iq_common.eventBrandlist, "onend");
		ic.countPage(mcontext, currentPage, iq_common.prePage, "", "2", ids);
		iq_common.prePage = currentPage;
		super.onStop();
	};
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
	
	/**
	 * The back key is reported as not handled and the superclass is not called for it, so this
	 * method gives it no default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Finds the toolbar views and wires add (opens the add screen for a result), delete (enters
	 * edit mode), ok (leaves it), reload and a hidden back button.
	 */
	void getView() {
		addbtn = (Button) findViewById(R.id.addbtn);
		delbtn=(Button) findViewById(R.id.delbtn);
		okbtn=(Button) findViewById(R.id.okbtn);
		addbtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				 Intent intent=new Intent(mcontext,AddFavBrandsWaterFall.class);
				 startActivityForResult(intent,1);
			}
			});
		
		delbtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Set first so tiles built from later pages get their delete button in AddImage.
				isEditMode=true;
				
				Utility.WriteLog(TAG, "iviews.length:"+iviews.size());
				// Walks the tiles registered so far, that is those whose picture has loaded.
				for(final Brand_FlowView_WithText view:iviews.values()){
					view.delbtn.setVisibility(View.VISIBLE);
					view.delbtn.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							
							// The shop id goes into a field that the delete task copies when it
							// is made.
							shopID = view.getFlowTag().getShopid();
							Utility.WriteLog(TAG, "del btn onclick:"+shopID);
							// false makes the task send action 1 for this shop.
							new AddShopTask().execute(false);
							// The tile is only hidden; it stays in iviews and the lists until the
							// next refresh.
							view.setVisibility(View.GONE);
							
						}
					});
				}
				
				delbtn.setVisibility(View.GONE);
				addbtn.setVisibility(View.GONE);
				okbtn.setVisibility(View.VISIBLE);
			}
			});
		
		okbtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
				for(Brand_FlowView_WithText view:iviews.values()){
				 view.delbtn.setVisibility(View.GONE);
				}
				// Rebuilds the wall from the server so it reflects the deletes.
				RefreshData();
				delbtn.setVisibility(View.VISIBLE);
				okbtn.setVisibility(View.GONE);
				addbtn.setVisibility(View.VISIBLE);
				isEditMode=false;
			}
			});
		//progress bar
		progressbar = (ProgressBar) findViewById(R.id.home_progress);
		//重整按鈕
		ImageButton title_reload = (ImageButton) findViewById(R.id.title_reload);
		title_reload.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {		
				RefreshData();
			}
		});
		//返回首頁按鈕
		Button mTitle_back_btn = (Button) findViewById(R.id.title_back);
		// The back button stays hidden, though its listener is still set.
		mTitle_back_btn.setVisibility(View.GONE);
		mTitle_back_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
				Intent intent = new Intent(mcontext, IQksActivity.class);
				// CLEAR_TOP with SINGLE_TOP brings back an existing home activity instead of
				// stacking a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});

		TextView title = (TextView) findViewById(R.id.title);

		title.setText(FavBrandsWaterFall.this.getString(R.string.title10));
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.titlebar);
	}

	/**
	 * Clears every list, map, counter and the pager, rebuilds empty columns through InitLayout and
	 * fetches page 1; raising refreshCount first makes any bindData still running carry an older
	 * number, so the handler drops its page.
	 */
	void RefreshData(){
		refreshCount++;
		isScroll=false;
		releaseAllBitmap();
		loaded_count=0;
		column_height = new int[column_count];
		branchUserList.clear();
		
		waterfall_items.clear();
		
		
		iviews.clear();
		pins.clear();
		PageIndex=1;
		pager=null;
		waterfall_container.removeAllViews();
		
		InitLayout();
		new bindData().execute();
		
	}
	/**
	 * Reads PageIndex when the background task runs; the page size comes from
	 * iq_common.brandsPageSize, which must parse as an integer.
	 */
	private ArrayList<BranchUser> getshopData(){
		return BranchUser.getFavShopsList(global.getPhoneId(),"1",PageIndex,Integer.parseInt(iq_common.brandsPageSize));
	}
	private void getParameters() {
		getIntent();
		
	}
	/**
	 * Binds the add-more layout's button to open the add screen with request 1, whose return
	 * reaches onActivityResult, and hides the layout until an empty first page shows it.
	 */
	void addmore() {
		addmore=(RelativeLayout) findViewById(R.id.addlayout);
		Button addbtn=(Button) findViewById(R.id.addmorebtn);
		
		addbtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Utility.WriteLog(TAG, "onclick");
			Intent intent=new Intent(mcontext,AddFavBrandsWaterFall.class);
			startActivityForResult(intent,1);
			}
				});
		
		addmore.setVisibility(View.GONE);
	}
	/**
	 * Called from onCreate and every RefreshData, so each call re-finds views, sets a new scroll
	 * listener and FlowViewhandler, and adds column_count new empty columns to the container.
	 */
	private void InitLayout() {
		progressLayout = (LinearLayout) findViewById(R.id.loading);
		waterfall_scroll = (LazyScrollView) findViewById(R.id.waterfall_scroll);
		waterfall_scroll.getView();
		waterfall_scroll
				.setOnScrollListener(new LazyScrollView.OnScrollListener() {
					public void onTop() {
						Log.d("LazyScroll", "Scroll to top");
					}

					public void onScroll() {
						Log.d("LazyScroll", "Scroll");
					}

					public void onBottom() {
						// Fetches another page only while pages remain and no fetch is running;
						// isLoading is set in onPreExecute and cleared in onPostExecute.
						if (pager!=null&&PageIndex<pager.pagecount) {
							if(!isLoading){
							isScroll=true;
							PageIndex++;
							new bindData().execute();
							}
						} else {
							Utility.showToast(mcontext, FavBrandsWaterFall.this.getString(R.string.alert_dataend));
						}
					}

					@Override
					public void onAutoScroll() {
						// 載入可視圖片
						Utility.WriteLog(TAG, "onAutoscrool goodssize"+branchUserList.size());
						
						Rect bounds=new Rect();
						Rect scrollBounds = new Rect(waterfall_scroll.getScrollX(),
								waterfall_scroll.getScrollY(),
								waterfall_scroll.getScrollX()
										+ waterfall_scroll.getWidth(),
								waterfall_scroll.getScrollY()
										+ waterfall_scroll.getHeight());
						// Index i doubles as the tile id, because ids come from loaded_count in
						// the same order shops are added to branchUserList.
						for(int i=0;i<branchUserList.size();i++){
						Brand_FlowView_WithText v=iviews.get(i);
						// Tiles that have not yet reported a loaded picture are skipped.
						if(v!=null){
						v.getHitRect(bounds);
						// Visible tiles without a bitmap reload it; tiles outside the viewport
						// free theirs.
						if (Rect.intersects(scrollBounds, bounds)) {
							if (v.bitmap == null) {
								v.Reload();
							}
						} else {
							v.recycle();
							Utility.WriteLog(TAG, "bitmap recycle");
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
		
		Drawable dr = getResources().getDrawable(R.drawable.background3);
		waterfall_scroll.setBackgroundDrawable(dr);

		// Receives a tile after its picture loads, with the tile height in arg2.
		FlowViewhandler = new Handler() {
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
			};

			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					Brand_FlowView_WithText v = (Brand_FlowView_WithText) msg.obj;

					int h = msg.arg2;
					String f = v.getFlowTag().getFileName();

					// The height goes to the shortest column recorded so far, and the tile records
					// that column.
					int columnIndex = GetMinValue(column_height);
					v.setColumnIndex(columnIndex);
					column_height[columnIndex] += h;

					pins.put(v.getId(), f);
					iviews.put(v.getId(), v);
					break;
				}
			};

			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				return super.sendMessageAtTime(msg, uptimeMillis);
			};
		};

		waterfall_items = new ArrayList<LinearLayout>();
		
		display = FavBrandsWaterFall.this.getWindowManager().getDefaultDisplay();
		// Integer division drops the remainder, e.g. 1000 / 3 gives 333.
		itemWidth = display.getWidth() / column_count;

		for (int i = 0; i < column_count; i++) {
			LinearLayout itemLayout = new LinearLayout(FavBrandsWaterFall.this);
			LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(
					itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			itemParam.width = itemWidth;
			
			itemParam.height = LinearLayout.LayoutParams.WRAP_CONTENT;

			itemLayout.setPadding(2, 2, 2, 2);
			itemParam.setMargins(2, 2, 2, 2);
			itemLayout.setOrientation(LinearLayout.VERTICAL);
			itemLayout.setLayoutParams(itemParam);
			waterfall_items.add(itemLayout);
			waterfall_container.addView(itemLayout);
		}
		addmore();
		addmore.setVisibility(View.GONE);			
		
	}


	// 增加項目到容器中
	private void AddItemToContainer(int pageindex, int pagecount, ArrayList<BranchUser> list) {
		// j cycles through the columns from 0 on each call, so each page starts at column 0, while
		// loaded_count keeps counting across pages.
		int j = 0;
		int rowindex;
		for (int i = 0; i < list.size(); i++) {
			if (j >= column_count) {
				j = 0;
			}
			// Row is the ceiling of loaded_count over the column count, e.g. a loaded_count of 4
			// gives ceil(4/3) = 2 and 3 gives 1.
			rowindex = (int) Math.ceil((double)loaded_count/column_count);
			String imageurl=list.get(i).imageurl;
			// Every tile gets a fixed 120 by 160 ratio, not a size taken from the shop.
			AddImage(imageurl, j++,rowindex,loaded_count,list.get(i),120,160);
			loaded_count++;
		}
	}
	/**
	 * Inflates a tile, sizes it to itemWidth with a height scaled by height/width, attaches a
	 * FlowTag with the shop data, starts the image load and appends the tile to the given column.
	 */
	private void AddImage(String filename, int columnIndex,int rowIndex,int id, BranchUser empl,int height,int width) {
		
		final Brand_FlowView_WithText item=(Brand_FlowView_WithText) LayoutInflater.from(this).inflate(R.layout.brand_waterfallitem, null);
		
		Utility.WriteLog(TAG, "h :"+height+" w:"+width+" screenwidth:"+itemWidth);
		
		// With itemWidth 240 and 120/160, this gives 240*120/160 = 180; the integer division
		// truncates.
		int newheight=itemWidth*height/width;
		ViewGroup.LayoutParams lp=new ViewGroup.LayoutParams(itemWidth,newheight);
		
		item.setLayoutParams(lp);
		
		item.setColumnIndex(columnIndex);
		item.setRowIndex(rowIndex);
		item.setId(id);
		// The tile reports its loaded picture through this handler, which registers it in iviews.
		item.setViewHandler(FlowViewhandler);

		FlowTag param = new FlowTag();
		param.setFlowId(id);
		param.setAssetManager(asset_manager);
		param.setFileName(filename);		
		param.setItemWidth(itemWidth);
		param.setItemHight(height);
		param.setShopid(empl.shopid);
		param.setShopname(empl.shopname);
		param.setGoodsbreif(empl.shopname);
		param.renewCount=empl.renewCount;
		item.setFlowTag(param);
		item.LoadImage();
		// Tiles built during edit mode get their delete button here, because the delete handler
		// only walks tiles already registered.
		if(isEditMode){
			item.delbtn.setVisibility(View.VISIBLE);
			item.delbtn.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					shopID = item.getFlowTag().getShopid();
					Utility.WriteLog(TAG, "del btn onclick:"+shopID);
					new AddShopTask().execute(false);
					item.setVisibility(View.GONE);
					
				}});

		}
		// 設定每個ImageView的OnclickListener，點選後會啟動GoodsWaterFall2
		item.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// In edit mode a tap on the tile does nothing, leaving the delete button as the
				// only action.
				if (!isEditMode) {
					Intent intent = new Intent(mcontext, GoodsWaterFall2.class);
					Utility.WriteLog(TAG, "current position is :"+0);
					intent.putExtra("position", 0);
					intent.putExtra("shopid", empl.shopid);
					intent.putExtra("shopname", empl.shopname);
					mcontext.startActivity(intent);
					// The shared data cache is cleared after the shop screen is started.
					iq_common.dataCache.clear();
					
				}
			}

		});
		// 加入
		waterfall_items.get(columnIndex).addView(item);

	}

	// 得到最小列的值
	private int GetMinValue(int[] array) {
		// Strict comparison keeps the lowest index on ties, e.g. {300, 200, 200} gives 1; an empty
		// array returns 0.
		int m = 0;
		for (int i = 0, length = array.length; i < length; i++) {
			if (array[i] < array[m]) {
				m = i;
			}
		}
		return m;
	}
	/**
	 * Fetches one page of favourite shops off the main thread and hands it to the handler as a
	 * state 1 message.
	 */
	private class bindData extends AsyncTask<Integer, Integer, ArrayList<BranchUser>> {
		/**
		 * Captured when the task is created on the main thread, so it holds the refresh count in
		 * force when the fetch began.
		 */
		private final int refresh=refreshCount;

		@Override
		protected ArrayList<BranchUser> doInBackground(
				Integer... params) {
			return getshopData();

		}

		protected void onPreExecute() {
			// Set here on the main thread, so a second bottom event sees it at once.
			isLoading=true;
			// The first page shows the top progress bar; bottom fetches show the loading layout.
			if(!isScroll)
			progressbar.setVisibility(View.VISIBLE);
			else{
				progressLayout.setVisibility(View.VISIBLE);
			}
			super.onPreExecute();
		}

		protected void onPostExecute(ArrayList<BranchUser> result) {
			
			Utility.WriteLog(TAG, "list size is :"+result.size());
			// Cleared before the message is sent, so onBottom can start the next page once this
			// one is delivered.
			isLoading=false;
			if(isScroll){
				progressLayout.setVisibility(View.GONE);
			}
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("state", 1);
			b.putInt("refresh", refresh);
			b.putParcelableArrayList("list", result);
			msg.setData(b);
			
			handler.sendMessage(msg);
		}

	}
	
	/**
	 * Asks for confirmation in a dialog built on the parent activity, so this needs the activity
	 * to be embedded in one; yes sets RESULT_OK, finishes and stops myService.
	 */
	private void exitApp() {

		// Create a "Yes-No" confirm message box
		new AlertDialog.Builder(getParent())
				.setTitle(R.string.downTitle)
				.setIcon(R.drawable.logo)
				.setMessage(R.string.downExit)
				.setPositiveButton(R.string.downYes,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								FavBrandsWaterFall.this.setResult(Activity.RESULT_OK);
								FavBrandsWaterFall.this.finish();
								FavBrandsWaterFall.this.stopService(new Intent(mcontext,myService.class));
								
								return;
							}
						})
				.setNegativeButton(R.string.downNo,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).show();
	}
	/**
	 * Recycles each registered tile bitmap that is not already recycled.
	 */
	private void releaseAllBitmap() {
		for (Iterator<Brand_FlowView_WithText> i = iviews.values().iterator(); i.hasNext();) {
        	Brand_FlowView_WithText item = i.next();
            if (item.bitmap != null && !item.bitmap.isRecycled()) {
            	item.bitmap.recycle();
            }
            iviews.remove(item);
        }

	}
	/**
	 * Frees tile bitmaps once the activity is destroyed.
	 */
	protected void onDestroy() {
		super.onDestroy();
		releaseAllBitmap();
	};
	/**
	 * Looks up a scan through Goods.getGoodsScan with params[0] and params[1] and posts the result
	 * with state 6; the result goes into the shared res field, which keeps its earlier value if
	 * the call throws.
	 */
	private class getScanTask extends AsyncTask<String, Integer, result> {
		@Override
		protected result doInBackground(String... params) {
			try {
				res = Goods.getGoodsScan(params[0], global.getPhoneId(), params[1]);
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
			b.putInt("state",6);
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
	 * Sends one add or remove update for a favourite shop: true gives action 0, false gives action
	 * 1.
	 */
	private class AddShopTask extends AsyncTask<Boolean, Integer, Integer> {
		// The shop whose delete button made the task.
		private final String targetid=shopID;
		@Override
		protected Integer doInBackground(Boolean... params) {
			JSONArray updatelist = new JSONArray();
			JSONObject jsonobj = new JSONObject();
			try {
				jsonobj.put("targetid", targetid);
				if (params[0]) {
					jsonobj.put("action", 0);
				} else {
					jsonobj.put("action", 1);
				}
				updatelist.put(jsonobj);
			} catch (JSONException e) {

				e.printStackTrace();
			}
			// Returns the integer result of the update call, which onPostExecute puts in the
			// message as flag.
			return TbPhoneUser.AddFaveShops(global.getPhoneId(), "1", updatelist);
		}

		@Override
		protected void onPostExecute(Integer result) {

			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("state", 3);
			b.putInt("flag", result);
			DBBranchUser dbuser=new DBBranchUser(mcontext);
			// The shop is removed from the local database whatever the result.
			dbuser.deleteByShopid(targetid);
			msg.setData(b);
			handler.sendMessage(msg);

		}

		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
		}

	}
}

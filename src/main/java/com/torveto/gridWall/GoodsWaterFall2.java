/*
 * Shows a two-column grid of goods for one shop, for all shops, or for goods saved locally as
 * favourites. It loads pages in the background and appends the next page when the user reaches the
 * bottom of the grid. Intent extras read in getParameters pick the mode. The goods loader, the
 * favourite-shop toggle and the banner timer pass their results to the main-thread handler as a
 * Bundle whose numeric "state" selects the branch: 1 for a page of goods, 3 for a favourite
 * change, 8 for a banner step. The first page result also builds the promotion banner, which
 * advances on a Timer, and the sort gallery, whose selections are debounced before they reload the
 * list. Cached bitmaps are recycled for positions outside the visible range, and all of them on
 * pause or stop.
 */
package com.torveto.gridWall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.GridView;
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
import com.torveto.adapter.GoodsWallAdapter;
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

public class GoodsWaterFall2 extends Activity {
	private static final int TIME_OUT_DISPLAY = 300;
	private static final int CID_TIME_OUT_DISPLAY = 300;
	/**
	 * Vertical finger travel since ACTION_DOWN, recomputed on each ACTION_MOVE; its sign decides
	 * whether the sort gallery is shown or hidden.
	 */
	private float deltaY = 0.0F;
	private float mMotionY = 0.0F;
	Global global;
	private RelativeLayout waterfall_layout;
	private AssetManager asset_manager;
	iq_common ic=new iq_common();
	/**
	 * Identifier passed to every ic.countPage call made on start and stop.
	 */
	private String ids=ic.getIDS();
	private Context mcontext;
	private int itemWidth;//item宽度
	private int itemHeight;
	/**
	 * One entry per column; the array is reallocated empty on each refresh.
	 */
	private int[] column_height;//每列的高度
	private int column_count = 2;
	private int row_count = 3;
	/**
	 * Static, so the value is shared by every instance; onEventStart overwrites the default "3"
	 * with "5" for favourites or "11" when a shop id is given, and onStop copies it into
	 * iq_common.prePage.
	 */
	private static String currentPage = "3";
	private String TAG = "GoodsWaterFall2";
	//界面控件
	private ProgressBar progressbar;
	CheckBox checkbox;
	RelativeLayout plist;
	ProgressBar plistprogressbar;

	myGallery plistgallery;

	branchImageAdapter imageadapter;
	branchImageAdapter adapter;
	ArrayList<Branch_Promotion> myplist = new ArrayList<Branch_Promotion>();
	LinearLayout imagelist;

	private Pager pager;
	/**
	 * One-based page number sent to the server; a refresh resets it to 1, and a bottom-of-list
	 * scroll raises it by one before the next load.
	 */
	private int pageIndex = 1;
	private String shopID = "";
	private String shopName = "";
	/**
	 * Remembers which way the last favourite toggle went, so that handler state 3 knows whether to
	 * insert or delete the local row.
	 */
	private boolean isAdd=true;
	private boolean isFavedGoodslist=false;
	/**
	 * Picks the loading indicator in bindData.onPreExecute: false shows the title progress bar,
	 * true shows the footer layout.
	 */
	private boolean isScroll=false;

	private boolean isAll=false;
	private boolean isFirstIn = true;
	private boolean isFirstLoad = true;
	ArrayList<Goods> goodslist = new ArrayList<Goods>();
	/**
	 * Together with lastVisiblePositionY, records the first idle stop at the bottom of the list,
	 * so that only a second stop at the same spot requests another page.
	 */
	private int lastVisiblePosition = 0;
	private int lastVisiblePositionY = 0;
	result res = null;
	GoodsWallAdapter goodswalladapter = null;
	private boolean isLoading = false;
	/**
	 * The most recent goods load; RefreshData cancels it before starting a new one.
	 */
	private AsyncTask<Integer, Integer, ArrayList<Goods>> bindTask;
	private LinearLayout progressLayout;
	GridView listview = null;
	private int lastViewItem = 0;//最后一个显示的item ID
	/**
	 * Grid position of the last tapped item, restored with setSelection in onResume.
	 */
	private int position=0;
	private Display display;
	private int[] location = new int[2];
	LayoutInflater mLayoutInflater;
	
	//排序工具
	Gallery toolsGallery;
	SortToolsAdapter toolsadapter;
	/**
	 * Sort value sent to the server; it starts at "1" and is replaced by the value of the selected
	 * sort item.
	 */
	String sorttype="1";
	ArrayList<toolsitem> toolslist = new ArrayList<toolsitem>();

	//分类工具
	Gallery stoolsGallery;
	cidToolsAdapter cidadapter;
	ArrayList<goodscid> cidlist = new ArrayList<goodscid>();
	
	HorizontalScrollView toolsbar;
	/**
	 * Category filter sent with each goods request; empty until a category is chosen.
	 */
	String customid="";
	//标记当前显示的工具器下标值
	private int showingIndex = -1;    //正在显示的下标
	private int toShowIndex = 0;     //待显示的下标

	private int cidShowingIndex = -1;    //正在显示的下标
	private int cidToShowIndex = 0;    //待显示的下标
	Timer bannerTimer;
	/**
	 * Set when the banner is touched; the next timer run then waits 20 seconds before it advances
	 * the banner.
	 */
	private boolean isOnTouch=false;
	myGallery hl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.watermain2);
		column_height=new int[column_count];
		asset_manager = getAssets();
		global = (Global) getApplication();
		this.mcontext = this;
		// Parameters must be read before getView and InitLayout, because both use isAll,
		// isFavedGoodslist, shopID and shopName to set up titles and visibility.
		getParameters();
		
		getView();
		InitLayout();
		
		// The favourites list is not loaded here; onResume calls RefreshData for it, which starts
		// the load.
		if(!isFavedGoodslist) {
			bindTask = new bindData().execute();		
		}
		onEventStart();
	}
	
	private void onEventStart()
	{
		if(isFavedGoodslist) {
			currentPage="5";
		}
		// This check runs after the favourites check, so a non-empty shop id wins and the page
		// code becomes "11" even for a favourites list.
		if(shopID!=null){
			if(shopID.length()>0){
				currentPage="11";
			}
		}
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("shopName", shopName);
		MobclickAgent.onKVEventBegin(this, iq_common.eventGoodsList, attributes, "oncreate");
		// The "1" marks the start of the page visit; onStop sends the same call with "2".
		ic.countPage(mcontext, currentPage, iq_common.prePage,shopName, "1",ids);
	}
	
	 //停止时结束统计并释放资源
    @Override
    protected void onStop() {
		MobclickAgent.onKVEventEnd(this, iq_common.eventGoodsList, "onend");
		ic.countPage(mcontext, currentPage, iq_common.prePage,shopName, "2",ids);
		// Records this page as the previous one for the next screen's countPage call.
		iq_common.prePage=currentPage;
    	if (goodswalladapter != null)
    		goodswalladapter.releaseAll();
    	super.onStop();
    }
    
	/**
	 * 返回处理
	 */
	@Override
    public void onResume() {
    	super.onResume();
    	MobclickAgent.onResume(this);
        //刷新收藏商品列表
        if(this.isFavedGoodslist) {
        	// The favourites list is reloaded on every resume, so goods added or removed elsewhere
        	// show up on return.
        	RefreshData();
        }
    	// The adapter is attached again and the list made visible, because onPause hid the grid
    	// and released its bitmaps; setSelection returns to the last tapped item.
    	listview.setAdapter(goodswalladapter);
    	listview.setVisibility(View.VISIBLE);
    	listview.setSelection(position);
    }
    
    @Override
    public void onPause() {   	
    	super.onPause();
    	MobclickAgent.onPause(this);
    	if (imageadapter != null) {
    		// The banner is hidden while its bitmaps are recycled, then shown again.
    		plistgallery.setVisibility(View.GONE);
    		imageadapter.RecycleBitmap();
    		plistgallery.setVisibility(View.VISIBLE);
    	}   
    	listview.setVisibility(View.GONE);
    	if(goodswalladapter!=null){
    	 goodswalladapter.releaseAll();
    	}
    }
    
    /**
	 * 监听Back键按下事件
	 * 注意:返回值表示:是否能完全处理该事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag=false;
		// In the all-goods and favourites modes Back calls neither finish nor super.onKeyDown, and
		// the method returns false; in shop mode Back closes the screen and also returns false.
		if(isAll||isFavedGoodslist) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				
			} else {
				flag=super.onKeyDown(keyCode, event);
			}
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			} else {
				flag=super.onKeyDown(keyCode, event);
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
	 * Binds the title bar, the reload and back buttons and the favourite-shop checkbox. The
	 * checkbox starts checked when the local shop table already holds shopID.
	 */
	void getView(){
		//显示进度条
		progressbar = (ProgressBar) findViewById(R.id.home_progress);
		//刷新按钮
		ImageButton title_reload = (ImageButton) findViewById(R.id.title_reload);
		title_reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RefreshData();
			}
		});
		Button mTitle_back_btn = (Button) findViewById(R.id.title_back);
		mTitle_back_btn.setVisibility(View.VISIBLE);
	    mTitle_back_btn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) { 
			    finish();//结束当前Activity
	    	   }
	       });
		TextView title=(TextView) findViewById(R.id.title);
		checkbox=(CheckBox) findViewById(R.id.checkBox1);
		if(isFavedGoodslist) {
			title.setText(this.getString(R.string.title4));
		}else {
			if(isAll){
				title.setText(this.getString(R.string.title1));
			}else{
				title.setText(shopName);
			}		
		}
		// The back button is shown only in single-shop mode. The favourite checkbox is hidden in
		// the all-goods and favourites modes.
		if(!isAll&&!isFavedGoodslist){
			
			mTitle_back_btn.setVisibility(View.VISIBLE);
		}else {
			
			mTitle_back_btn.setVisibility(View.GONE);
		}
	 	if(isFavedGoodslist||isAll) {
	 		checkbox.setVisibility(View.GONE);
	 	}
		//检查该店铺是否已收藏
		DBBranchUser dbbranchuser=new DBBranchUser(this);
		if(dbbranchuser.exist(shopID)){
			Utility.WriteLog(TAG, "checkbox is true have this faved"+shopID+shopName);
			checkbox.setChecked(true);
		}	
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				DBBranchUser dbbranchuser=new DBBranchUser(mcontext);
				// A server request is sent only when the checkbox state differs from the local
				// table. Because handler state 3 reverts the checkbox after a failure without
				// touching the table, that revert sends no second request.
				if(isChecked&&!dbbranchuser.exist(shopID)){
					Boolean flag[]={true};
					isAdd = true;
					new AddShopTask().execute(flag);
				} else {
					if(!isChecked&&dbbranchuser.exist(shopID)){
						Boolean flag[]={false};
						isAdd = false;
						new AddShopTask().execute(flag);
					}
				}
			}});
	}
	
	/**
	 * Clears the list and paging state before the new load; with pager null, the first page of the
	 * new result sets the page count again.
	 */
	void RefreshData() {
		column_height=new int[column_count];
		goodslist.clear();
		pageIndex = 1;
		pager = null;
		// The grid is hidden while the adapter releases its bitmaps, then shown again once the new
		// load has started.
		listview.setVisibility(View.GONE);
		if(goodswalladapter!=null) {
			goodswalladapter.notifyDataSetChanged();
			goodswalladapter.releaseAll();
		}
		// A page still being fetched for the old list is dropped, so it is not added to the new one.
		if (bindTask != null) {
			bindTask.cancel(false);
		}
		bindTask = new bindData().execute();
		listview.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Runs on the bindData worker thread. In all-goods mode the sort argument is always "1" and no
	 * shop or city is sent; otherwise the shop id, city, sort type and category are passed.
	 */
	ArrayList<Goods> getData() {
		if (isAll) {
			return Goods.getGoodsAllList(String.valueOf(pageIndex), String.valueOf(iq_common.goodsPageSize), "1", customid);
		}else {
			return Goods.getGoodsList(shopID, global.getCityId(), "", String.valueOf(pageIndex), String.valueOf(iq_common.goodsPageSize),sorttype, customid);
		}
	}
	
	private void getParameters() {
		Intent intent = getIntent();
		this.isAll=intent.getBooleanExtra("isall", false);
		this.isFavedGoodslist=intent.getBooleanExtra("isfaved", false);
		Utility.WriteLog(TAG, "isFavedGoodslist:" + isFavedGoodslist);
		this.shopID = intent.getStringExtra("shopid");
		this.shopName = intent.getStringExtra("shopname");
		
		// A shop list needs a shop id; without one a toast is shown and finish is requested.
		if (!isFavedGoodslist&&!isAll && (shopID == null || shopID.length() == 0)) {
			Utility.showToast(this, getString(R.string.Error_Code_1));
			finish();
		}
	}
	
	 private void InitLayout(){
	    	
	    	display =getWindowManager().getDefaultDisplay();  
	    	// Splits the screen width, less 10 pixels, evenly between the columns; a
	    	// 480-pixel-wide screen gives (480-10)/2 = 235. The height is split over three rows
	    	// the same way, so 800 gives 263.
	    	itemWidth=(display.getWidth()-10)/column_count;
	    	itemHeight=(display.getHeight()-10)/row_count;
	    	
	    	
	    	waterfall_layout= (RelativeLayout) this.findViewById(R.id.waterfall_layout);
	    	listview = (GridView) findViewById(R.id.list);
	    	listview.setColumnWidth(itemWidth);
	    	listview.setNumColumns(column_count);
	    	progressLayout = (LinearLayout) this.findViewById(R.id.loading);

	    	listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	 	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	    	 		// The tapped position is kept for onResume, and the whole goods list is handed
	    	 		// to the detail screen through the static iq_common.list instead of the
	    	 		// intent.
	    	 		position=arg2;
	    	 		arg0.getLocationOnScreen(location);
			   	    Intent intent = new Intent(mcontext, goodsDetail.class);
                    intent.putExtra("position", arg2);
                    intent.putExtra("channel", 1);
                    intent.putExtra("pageindex", pageIndex);
                    intent.putExtra("isall", isAll);
                    intent.putExtra("isfaved", isFavedGoodslist);
                    iq_common.list = goodslist;	  
                    intent.putExtra("shopid",shopID);
                    intent.putExtra("shopname",shopName);	
                    intent.putExtra("sorttype", sorttype);
                    intent.putExtra("customid", customid);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			   	    startActivityForResult(intent, 1);
	    	   }});
	    	
	    	listview.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
				    int y = (int) event.getY();  
			        switch (event.getAction()) {  
			        case MotionEvent.ACTION_DOWN:  
			            mMotionY = y;  
			            break;  
			        case MotionEvent.ACTION_UP:  
			            break;  
			        case MotionEvent.ACTION_MOVE:  
			            // A negative delta (finger moving up) hides the sort gallery and any other
			            // move shows it. This happens only in single-shop mode once the gallery
			            // exists.
			            deltaY = y - mMotionY;  
			            if (deltaY < 0) {  
			                if(!isFavedGoodslist&&toolsGallery != null&&!isAll){  
			                	toolsGallery.setVisibility(View.GONE);
			                }
			            }else {
			            	if(!isFavedGoodslist&&toolsGallery != null&&!isAll){
			            		toolsGallery.setVisibility(View.VISIBLE);
			            	}
			            } 
			            break;  
			        default:  
			            break;  
			        }  
				    // Returning false leaves the event to the grid, so scrolling and item clicks
				    // still work.
				    return false;  
				}});
	    	
	    	listview.setOnScrollListener(new AbsListView.OnScrollListener() {

	            @Override
	            public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
	                //firstVisibleItem 目前第一项的索引
	                //visibleItemCount 当前一页显示多少项
	                //totalItemCount 总共共计多少项
	            	
	                releaseBitmap(firstVisibleItem,firstVisibleItem+visibleItemCount, totalItemCount);
	            }

	            @Override
	            public void onScrollStateChanged(AbsListView view, int scrollState) {
	              //scrollState 滑动的状态
	            	if (SCROLL_STATE_IDLE == scrollState) {
	                if (null != view) {
	                	  // A page load needs two idle stops on the last item. The first stop
	                	  // stores its position and screen y and returns. A second stop with the
	                	  // same position and y, where the list did not move, loads pageIndex+1
	                	  // unless a load is running. Example: stopping on item 19 at y=700 stores
	                	  // (19, 700), and stopping there again loads the next page.
	                	  if (view.getLastVisiblePosition() == view.getCount() - 1) {
	                		  View v = view.getChildAt(view.getChildCount() - 1);
	                		  if(v!=null){
	                			 v.getLocationOnScreen(location);
	                  	         int y = location[1];
	                		     if (view.getLastVisiblePosition() != lastVisiblePosition && lastVisiblePositionY != y) {
    	   		    	    	    lastVisiblePosition = view.getLastVisiblePosition();
    	   		    	    	    lastVisiblePositionY = y;
    	   		    	    	    return;
    	   		    	     }
                		     else if (view.getLastVisiblePosition() == lastVisiblePosition && lastVisiblePositionY == y) {
    	   		    	    	if (!isLoading) {
    	   			    	    	isScroll = true;
    	   			    	    	pageIndex = pageIndex + 1;
    	   			    	    	bindTask = new bindData().execute();
    	   		    	    	}
                		     }
	                	   }
	                	}
	                		                	   
                        // The promotion banner is shown only while the grid is scrolled to its
                        // first item.
                        if (view.getFirstVisiblePosition() == 0) {
                        	plist.setVisibility(View.VISIBLE);
                        } else {
                        	plist.setVisibility(View.GONE);
                        }
                        
                        lastViewItem = view.getLastVisiblePosition();
                        // Resetting here means a stop that did not return early, including the one
                        // that started a load, makes the next bottom stop count as a first stop
                        // again.
                        lastVisiblePosition = 0;
	                	lastVisiblePositionY = 0;	                    
	            	  }
	            	}
	            }
	        });
	    }
	 
	 @Override
		protected void onDestroy() {
		    super.onDestroy();
		    // The timer exists only if the banner was built, and setGalleryMovie(false) cancels
		    // it.
		    if (bannerTimer != null) {
		    	setGalleryMovie(false);
		    }
		}
	 
	 void createPlistView(){		 		 
		 plist = (RelativeLayout) this.findViewById(R.id.plist);
		 plistprogressbar = (ProgressBar) findViewById(R.id.ProgressBar01);
		 plistgallery = (myGallery) findViewById(R.id.listGallery);
		 imagelist = (LinearLayout) findViewById(R.id.imagelist);
		 // Banner data is fetched for the current shop id; the banner is built only if the result
		 // is non-empty.
		 new getBranchProjectList().execute(shopID);
	 }
	 

	 /**
	  * true starts a Timer that runs at once and then every 10 seconds; false cancels it. Each run
	  * works out the next index, wrapping at the item count taken when the task was created. For
	  * example, with 3 items and item 2 selected the next index is 0. The index is posted as
	  * handler state 8, so the selection itself changes on the main thread.
	  */
	 private void setGalleryMovie(boolean flag) {
			if (flag) {
				bannerTimer = new Timer();
				bannerTimer.schedule(new TimerTask() {
					int count = imageadapter.getCount();
					int idx = 0;
					@Override
					public void run() {
						if(isOnTouch){
							try {
								// Runs on the timer thread, so a touch delays the following
								// advance, and all later runs, by 20 seconds.
								Thread.sleep(20000);
								isOnTouch=false;
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						idx = plistgallery.getSelectedItemPosition();
						idx++;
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
				}, 0, 10000);
			} else {
				bannerTimer.cancel();
			}
		}
	 
	 /**
	  * Rebuilds the page-indicator dots from scratch: count 10-by-10 dots, with the one at index
	  * id drawn as selected.
	  */
	 void createImageView(int id,int count){
			imagelist = (LinearLayout) findViewById(R.id.imagelist);
			imagelist.removeAllViews();
			ImageView imageview;
			//指示点布局属性
			LinearLayout.LayoutParams WClayoutParams = new LinearLayout.LayoutParams(10, 10);
			WClayoutParams.setMargins(10, 3, 10, 3);
			for (int i = 0; i < count; i++) {
				imageview = new ImageView(this);
				if (i == id) {
					imageview.setBackgroundResource(R.drawable.pagecontroll_on);
				} else {
					imageview.setBackgroundResource(R.drawable.pagecontroll_off);
				}
				imagelist.addView(imageview,WClayoutParams);
			}
		}
	 
	 void setGalleryView() {	
			plist.setVisibility(View.VISIBLE);		
			plistgallery.setVisibility(View.VISIBLE);
			plistgallery.setHorizontalFadingEdgeEnabled(false);
			imageadapter = new branchImageAdapter(mcontext, 0, myplist, 1,true);
			plistgallery.setAdapter(imageadapter);
			// Dots are drawn for the first item, and the grid is moved below the banner so the two
			// do not overlap.
			createImageView(0,plistgallery.getCount());
			// 调整瀑布流布局位置到plist以下
			setXlistViewBleow(plist.getId());	
			setGalleryMovie(true);		
			plistgallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					int idx = plistgallery.getSelectedItemPosition();
					createImageView(idx, plistgallery.getCount());

				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}

			});
			plistgallery.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					int idx = plistgallery.getSelectedItemPosition();
					createImageView(idx, plistgallery.getCount());
					// Marks the touch for the timer and returns false, so the gallery still
					// handles the swipe.
					isOnTouch=true;
					return false;
				}
				
			});
			plistgallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView parent, View v, int position,
						long id) {
					// Guards against a position beyond the promotion list before it opens the
					// item's url in the web view.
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
	 
	 private void setXlistViewBleow(int id) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)waterfall_layout.getLayoutParams();
			// Adds a BELOW rule to the waterfall layout's existing params, which puts it under the
			// view with the given id.
			lp.addRule(RelativeLayout.BELOW, id); // 设置瀑布流布局位于指定控件之下
			waterfall_layout.setLayoutParams(lp);
		}
	 
	 private void createCidTools(){
			stoolsGallery = (Gallery) findViewById(R.id.stools);	
			// The gallery is shown in every mode except favourites; the adapter reads cidlist,
			// which getGoodsCid fills.
			cidadapter = new cidToolsAdapter((Activity) mcontext, cidlist);	
			if (!isFavedGoodslist) {
				stoolsGallery.setVisibility(View.VISIBLE);
		    }
			stoolsGallery.setAdapter(cidadapter);
			stoolsGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, final int position,
					long arg3) {			
				// Same debounce as the sort gallery, using CID_TIME_OUT_DISPLAY and the cid indices.
				// isFirstLoad keeps the initial selection from triggering a reload.
				cidToShowIndex = position;	
					// 如果选择同一个项目,便不需要再显示
					final Handler handler = new Handler() {
			            @Override
						public void handleMessage(Message msg) {
			            	if (cidShowingIndex != cidToShowIndex) {
			            		cidShowingIndex = cidToShowIndex;
			            		// The item is looked up with the position captured by this
			            		// callback, and the list reloads only when its customid differs
			            		// from the current filter.
			            		goodscid item=cidlist.get(position);
			   				    if(!customid.equals(item.customid)) {
			   				    	customid=item.customid;
			   				        if (!isFirstLoad) {
			   				    	    RefreshData();
			   				        }
			   				        
			   				   }
			            	}
			        	}
			        };
			        Thread checkChange = new Thread() {
			            @Override
						public void run() {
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
			public void onNothingSelected(AdapterView<?> arg0) {

		    	}
			});
		}
	 
	 private void createSortTools(){
			// Builds the sort gallery from toolsitem.createToolsItemList. It is shown only in
			// single-shop mode, and a settled selection with a new sort value reloads the list.
			toolsGallery = (Gallery)findViewById(R.id.tools);	
			toolslist=toolsitem.createToolsItemList(mcontext);
			toolsadapter = new SortToolsAdapter((Activity) mcontext, toolslist);			
			if (!isAll&&!isFavedGoodslist) {
				toolsGallery.setVisibility(View.VISIBLE);
		    }
			toolsGallery.setAdapter(toolsadapter);
			// The initial selection is 1 for an even number of items and 2 for an odd number; four
			// items select index 1, five select index 2.
			int choice=toolslist.size() % 2;
			toolsGallery.setSelection(choice+1);
			toolsGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {	

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {			
					
				}			
				});
			toolsGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, final int position,
						long arg3) {			
					// Debounce: each selection stores its index and starts a thread that sleeps
					// TIME_OUT_DISPLAY ms. The thread posts to the handler only if no newer
					// selection has changed toShowIndex, so a quick fling through several items
					// causes at most one reload.
					toShowIndex=position;
					// 如果选择同一个项目,便不需要再显示
					final Handler handler = new Handler() {
			            @Override
						public void handleMessage(Message msg) {
			            	if (showingIndex != toShowIndex) {
			            		showingIndex = toShowIndex;
			            		toolsitem item=toolslist.get(position);
					    	    if(!sorttype.equals(item.value)) {
					    	    	sorttype=item.value;
					    	    	// No reload happens while isFirstIn is still true; the
					    	    	// handler's first-page branch clears it right after building
					    	    	// this gallery.
					    	    	if(!isFirstIn){
					    	    		RefreshData();
					    	    	}					    	        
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
			public void onNothingSelected(AdapterView<?> arg0) {

		    	}
			});
		}
	 
	 /**
	     * 回收离既定范围较远的位置
	     * @param start 当前显示的 起始
	     * @param end 当前显示的 末尾
	     */
	    private void releaseBitmap(int start, int end,int totalItemCount) {
	        if (this.goodswalladapter != null) {
	        	Utility.WriteLog(TAG, "start:"+start+"end :"+end+"cache size:"+goodswalladapter.bmCache.size()+",totalItemCount:"+totalItemCount);
	        	for (int del = 0 ;del < start; del++) {
	                if (this.goodswalladapter.bmCache.get(del) != null) {
	                	Utility.WriteLog(TAG, "release position:"+del);
	                    final Bitmap bm = this.goodswalladapter
	                            .bmCache.get(del);
	                    if (bm != null && !bm.isRecycled()) {
	                        bm.recycle();
	                    }
	                    // The cached view for that position is dropped together with its bitmap,
	                    // so the adapter has to build it again when the position comes back into
	                    // view.
	                    this.goodswalladapter.bmCache.remove(Integer.valueOf(del));
	                    this.goodswalladapter.viewMap.remove(Integer.valueOf(del));
	                }
	            }
	        	
	        	this.freeBitmapFromIndex(end, totalItemCount);
	        }
	    }
	    
	    /**
	     * end is inclusive and currentcount exclusive; when end is at least currentcount nothing
	     * is released.
	     */
	    private void freeBitmapFromIndex(int end,int currentcount) {
	    	 for (int del = end ;del < currentcount; del++) {
	    		 if (this.goodswalladapter.bmCache.get(del) != null) {
		                final Bitmap bm = this.goodswalladapter
		                        .bmCache.get(del);
		                if (bm != null && !bm.isRecycled()) {
		                    bm.recycle();
		                }
		                this.goodswalladapter.bmCache.remove(Integer.valueOf(del));
		                this.goodswalladapter.viewMap.remove(Integer.valueOf(del));
		                Utility.WriteLog(TAG, "release position:"+del);
		            }
	    	 }
	    }
	 /**
	  * 异步更新显示画面数据
	  */
   private class bindData extends AsyncTask<Integer, Integer, ArrayList<Goods>> {

		@Override
		protected ArrayList<Goods> doInBackground(Integer... arg0) {
			ArrayList<Goods> tmpListGoods = null;
			// Set here and cleared in onPostExecute; while it is true, the scroll listener starts
			// no further page loads.
			isLoading = true;
			if (isFavedGoodslist) {
				DBGoods goods = new DBGoods(mcontext);
				// Favourites come from the local database in one call and ignore pageIndex.
				tmpListGoods = goods.getList(iq_common.goodsSaveType_Faved);
			}else {
				tmpListGoods = getData();
			}
			return tmpListGoods;
		}

		@Override
		protected void onPreExecute() {
			if (!isScroll) {
				progressbar.setVisibility(View.VISIBLE);
			} else {
				progressLayout.setVisibility(View.VISIBLE);
			}
			super.onPreExecute();
		}

		/**
		 * 绘制界面
		 */
		@Override
		protected void onPostExecute(ArrayList<Goods> result) {
			Utility.WriteLog(TAG, "list size is :" + result.size());

			isLoading = false;
			if (isScroll) {
				progressLayout.setVisibility(View.GONE);
			} 
			//通过Handler设置到画面
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("state", 1);
			// The list goes through a Bundle as Parcelables, so the handler receives it on the
			// main thread in the same message form as the other states.
			b.putParcelableArrayList("list", result);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}
   private class getGoodsCid extends
	AsyncTask<String, Integer, Integer> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The first category becomes the active filter before the category gallery is built.
			if (cidlist != null && cidlist.size() > 0) {
				customid=cidlist.get(0).customid;
				createCidTools();
				isFirstLoad = false;
			}
			super.onPostExecute(result);
		}

		@Override
		protected Integer doInBackground(String... params) {
			cidlist.clear();
			// The list is replaced with the server result, which may be null; the count returned
			// is then 0.
			cidlist = goodscid.getListCid(shopID, "");
			return (cidlist != null ? cidlist.size() : 0);
		}
	}
   private class getBranchProjectList extends
		AsyncTask<String, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			plistprogressbar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Integer result) {
			plistprogressbar.setVisibility(View.GONE);
			
			Utility.WriteLog(TAG, "myplist:"+result);
			if (myplist != null && myplist.size() > 0) {
				setGalleryView();
			}
			super.onPostExecute(result);
		}

		@Override
		protected Integer doInBackground(String... params) {
			myplist.clear();
			// The field is replaced with the list fetched for the shop id; onPostExecute builds
			// the banner only when it has items.
			myplist = Branch_Promotion.GetBranchList(params[0]);
			return (myplist != null ? myplist.size() : 0);
		}
	}
   private class AddShopTask extends
		AsyncTask<Boolean, Integer, Integer> {

		@Override
		protected Integer doInBackground(Boolean... arg0) {
			// The request body is a one-element JSON array {targetid, action}, with action 0 to
			// add the shop and 1 to remove it.
			JSONArray updatelist=new JSONArray();
			JSONObject jsonobj=new JSONObject();
			try {
				jsonobj.put("targetid", shopID);
				if (arg0[0]) {
					jsonobj.put("action", 0);
				} else{
					jsonobj.put("action", 1);
				}
				updatelist.put(jsonobj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The integer result is passed to the handler as state 3, where 0 means failure and
			// any other value means success.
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
	// handler是绘制画面用的
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();

			int state = b.getInt("state");
			switch (state) {
    		case 1:
    			//取消正在读取提示
    			progressbar.setVisibility(View.INVISIBLE);
    			ArrayList<Goods> tmplist = b
						.getParcelableArrayList("list");
    			// An empty page shows a no-result toast for its mode and appends nothing; the
    			// first-load setup below still runs.
    			if (tmplist.size() < 1) {
    				if(isFavedGoodslist) {
    					Utility.showToast(mcontext, getString(R.string.favgoodsnoresult),Toast.LENGTH_LONG);
    				} else {
    					Utility.showToast(mcontext, getString(R.string.noresult),Toast.LENGTH_LONG);
    				}
    			} else {
    				Utility.WriteLog(TAG, "state is finish");
    				if (isFavedGoodslist) {
    					if (tmplist.size() >= 1) {
    						for (Goods goods : tmplist) {
								goodslist.add(goods);
							}
    						Utility.WriteLog(TAG, "list count :" + goodslist.size());
    					
    						if (goodslist.size() > 0) {
    							if (goodswalladapter == null) {
    								goodswalladapter = new GoodsWallAdapter((android.app.Activity)mcontext, goodslist, 
    										shopID, shopName,isFavedGoodslist,itemWidth,itemHeight);
    								listview.setAdapter(goodswalladapter);	
    							} else {
    								goodswalladapter.notifyDataSetChanged();
    							}
    							isScroll = false;
    						} else {
    							isScroll = false;
    							Utility.showToast(mcontext, getString(R.string.noResult));
    						}
    					}else {
    						Utility.showToast(mcontext, getString(R.string.favgoodsnoresult),Toast.LENGTH_LONG);
    					}
    				} else {
    					// The page count is taken from the first goods item of the first non-empty
    					// page after a refresh.
    					if (pager == null&&tmplist.size()>0) {
    						pager = tmplist.get(0).pager;
    						Utility.WriteLog(TAG, "page size:"+pager.pagecount);
    					}
    					
						// Pages past the server's page count are dropped silently: with pagecount
						// 3, a result for pageIndex 4 is not appended.
						if (pager != null&&pager.pagecount>=pageIndex) {
												
							for (Goods goods : tmplist) {
								goodslist.add(goods);
							}
							
							if (goodslist.size() > 0) {
							 
								if (goodswalladapter == null) {
									goodswalladapter = new GoodsWallAdapter((android.app.Activity)mcontext, goodslist, 
											shopID, shopName,isFavedGoodslist,itemWidth,itemHeight);
									listview.setAdapter(goodswalladapter);	
								} else {
									goodswalladapter.notifyDataSetChanged();
								}
								// After a page has been appended in the paged modes, later loads
								// show the footer indicator instead of the title progress bar.
								isScroll = true;
							} else {
								isScroll = false;
								Utility.showToast(mcontext, getString(R.string.noResult));
							}						
						}  				
					}
					
				}
				
				// The banner and the sort gallery are built once, after the first page result
				// arrives, whether or not that page had goods.
				if (pageIndex == 1&&isFirstIn) {
					createPlistView();
					createSortTools();
					isFirstIn=false;
				}
				break;
			case 3:
				int ret=b.getInt("flag");
				// On success the local shop table is updated to match the server, and the shared
				// isFavedChange flag is set so other screens can see the change. On failure the
				// checkbox goes back to its previous state.
				if (ret!=0) {
					DBBranchUser dbbranchuser = new DBBranchUser(mcontext);
					BranchUser branchuser=new BranchUser();
					branchuser.shopid = shopID;
					branchuser.shopname = shopName;
					if(isAdd){
						dbbranchuser.updateData(branchuser);	
					} else {
						dbbranchuser.deleteByShopid(shopID);
					}
					iq_common.isFavedChange=true;
				}else {
					Utility.showToast(mcontext, "操作失败，请再试试看");
					checkbox.setChecked(!checkbox.isChecked());
				}
				progressbar.setVisibility(View.INVISIBLE);
				break;
			case 8:
				// Moves the banner to the index the timer worked out; this runs on the main thread
				// because the handler uses the main looper.
				plistgallery.setSelection(b.getInt("idx"));
				break;
			case 11:
    			Utility.showToast(mcontext, getString(R.string.alert_checkin_waiting));
    			iq_common.mSoundManager.playSound(5);
    			break;
    		case 12:
    			// Clears the shared shop-thread flag, then shows an error toast and plays sound 6
    			// when the bundle's shopThreadStat is false.
    			iq_common.shopThreadflag=0;
    			boolean shopThreadStat=b.getBoolean("shopThreadStat");
                if(shopThreadStat==false){
                	Utility.showToast(mcontext, getString(R.string.alert_checkin_error));
                	iq_common.mSoundManager.playSound(6);
                }  
                break;
			}
		}
	};
}

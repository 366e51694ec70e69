/*
 * An Activity that shows a paged list of shops with their goods, sorted by Sorttype, with an
 * advertising banner above it. bindData starts a LoadDataThread for PageIndex, and the thread
 * posts its rows to the main-thread handler as state 1. The handler appends the rows to
 * listBranchUser, sets pager from the first page, and loads the banner once page 1 is in. A Timer
 * advances the banner through state 8 messages. Scrolling recycles cached cell bitmaps outside the
 * visible window. Pause, resume and refresh empty the shared iq_common caches and restart loading
 * from page 1.
 */
package com.torveto.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torveto.R;
import com.torveto.adapter.AdvImageAdapter;
import com.torveto.adapter.Adv_Gallery_Adapter;
import com.torveto.adapter.GoodsListAdapter;
import com.torveto.entity.Advertising;
import com.torveto.entity.BranchUser;
import com.torveto.entity.Pager;
import com.torveto.entity.goodslistBitmapCache;
import com.torveto.util.Global;
import com.torveto.util.Utility;
import com.torveto.util.iq_common;
import com.torveto.waterfall.GoodsWaterFall;
import com.torveto.widget.XListView;
import com.torveto.widget.myGallery;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class showall_home_list extends Activity implements XListView.IXListViewListener,XListView.OnXScrollListener
{
	private static String TAG = "showall_home_list";
	/**
	 * Passed to countPage as this screen's page id, and copied to iq_common.prePage on stop.
	 */
	private static String currentPage="1";
	Context mcontext;
	Global global;
	XListView homelistview;
	AdvImageAdapter adapter;
	private Pager pager;
	private Gallery gallery;
	private Adv_Gallery_Adapter adv_gallery_adapter;
	Button hotleftbtn,hotrightbtn,allgoods;
	private ProgressBar home_progress;
	ArrayList<BranchUser>listBranchUser=new ArrayList<BranchUser>();
	GoodsListAdapter goodslistadapter;
	Drawable leftOff,leftOn,rightOff,rightOn;
	RelativeLayout titlebar;
	private RelativeLayout advertislayout_button;
	private boolean isClick=false;
	private int time=5000;
	/**
	 * 3 is set by the left button and 2 by the right button; getParameters may override it from
	 * the intent. The worker thread reads it when a load runs.
	 */
	private int Sorttype=3;// hot
	RelativeLayout plist;
    ProgressBar plistprogressbar;
    myGallery plistgallery;
    LinearLayout imagelist;
    Timer bannerTimer;
    AdvImageAdapter imageadapter;
    /**
     * Example: firstVisibleItem 5 and visibleItemCount 6 give 9. onScrollStateChanged compares
     * this with the index of the last loaded row.
     */
    int lastItem=0;//滑动时的索引，下拉加载
    ArrayList<Advertising> myplist = new ArrayList<Advertising>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		global = (Global)getApplicationContext();
		mcontext = this;
		// This must come before getview, because getview already starts the first load, which
		// reads Sorttype.
		getParameters();// 获取上个传过来的参数
		getview();
		onEventStart();
	}
	iq_common ic=new iq_common();
	/**
	 * Read once, when the activity object is built, and reused for both the start and the end
	 * count.
	 */
	private String ids=ic.getIDS();
	
	private void onEventStart(){
		MobclickAgent.onEventBegin(this, iq_common.eventBrandlistWithGoods, "oncreate");//友盟统计
		// "1" marks the page start; onStop sends the matching "2" with the same ids.
		ic.countPage(mcontext, currentPage, iq_common.prePage, "", "1", ids);    
	}
	@Override
	protected void onStop() {
		MobclickAgent.onEventEnd(this, iq_common.eventBrandlistWithGoods, "onend");//友盟统计
		ic.countPage(mcontext, currentPage, iq_common.prePage, "", "2", ids);
		// Updated after the end event, so the next screen's start count sees this page as the
		// previous one.
		iq_common.prePage=currentPage;
		super.onStop();
	}
	
	public void onPause(){
		 super.onPause(); 
		 MobclickAgent.onPause(this);//友盟统计时长 
		 // The list and caches are emptied only when iq_common.isJump is set; onResume then
		 // rebuilds them under the same flag.
		 if(iq_common.isJump)
		 {
			 listBranchUser.clear();
			 if(goodslistadapter!=null)
				 goodslistadapter.notifyDataSetChanged();
			 freeAllBitmap();
			 	iq_common.GoodsListAdapter_viewMap.clear();
				iq_common.goodscache.clear();
				 if(imageadapter!=null)
				 {
					 plistgallery.setVisibility(View.GONE);
					 imageadapter.RecycleBitmap();
				 }
		 }	
	}
	@Override
	protected void onResume() {
		Utility.WriteLog(TAG, "onResume the activity");
		// Reloads from page 1: pager is reset so that the first result sets it again, and the
		// banner is reattached if ads were already loaded.
		if(iq_common.isJump)
		{
			listBranchUser.clear();
			homelistview.setVisibility(View.GONE);
			if(goodslistadapter!=null)
			{
				goodslistadapter.notifyDataSetChanged();
			}
			homelistview.setVisibility(View.VISIBLE);
			freeAllBitmap();
			PageIndex=1;
			pager=null;
			iq_common.GoodsListAdapter_viewMap.clear();
			iq_common.goodscache.clear();
			bindData();
			iq_common.isFavedChange=false;
			if(myplist.size()>0)
			{
				plistgallery.setVisibility(View.VISIBLE);
				 plistgallery.setAdapter(imageadapter);
				 imageadapter.notifyDataSetChanged();
			}
		}
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	void createPlistView()
	{
		plist=(RelativeLayout)findViewById(R.id.plist);
        plistprogressbar=(ProgressBar)findViewById(R.id.ProgressBar01);
        plistgallery=(myGallery)findViewById(R.id.listGallery);
        imagelist=(LinearLayout)findViewById(R.id.imagelist);
        // Each call starts a new ad download; the gallery is rebuilt only if that download returns
        // ads.
        new getAdvProjectList().execute();
	}
	void getview() {
		setContentView(R.layout.showall_home_list_screen);
		leftOff=getResources().getDrawable(R.drawable.brandleft_off);
		leftOn=getResources().getDrawable(R.drawable.brandleft_on);
		rightOff=getResources().getDrawable(R.drawable.brandright_off);
		rightOn=getResources().getDrawable(R.drawable.brandright_on);
		
		hotleftbtn=(Button) findViewById(R.id.leftbtn);
		hotrightbtn=(Button) findViewById(R.id.rightbtn);
		hotleftbtn.setBackgroundDrawable(leftOff);
		hotleftbtn.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Sorttype=3;
				v.setSelected(true);
				hotleftbtn.setBackgroundDrawable(leftOff);
				hotrightbtn.setBackgroundDrawable(rightOn);
				RefreshData();
			}});
		hotrightbtn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Sorttype=2;
				RefreshData();
				hotleftbtn.setBackgroundDrawable(leftOn);
				hotrightbtn.setBackgroundDrawable(rightOff);				
			}});
		// These shared caches are keyed by list position, so they are emptied before this list
		// starts filling them.
		iq_common.goodslistcellCache.clear();
		iq_common.GoodsListAdapter_viewMap.clear();
		iq_common.goodscache.clear();
		home_progress=(ProgressBar)findViewById(R.id.home_progress);
		homelistview = (XListView) findViewById(R.id.locations_home_list);
		setTitle();
		homelistview.setPullLoadEnable(true);
		homelistview.setXListViewListener(this);
		homelistview.setOnScrollListener(this);
		bindData();
	}

	void setTitle()
	{
		titlebar = (RelativeLayout)findViewById(R.id.titlebar);
		TextView title=(TextView)findViewById(R.id.title);
		title.setText(getString(R.string.title2));
		title.setVisibility(View.GONE);
		ImageButton title_reload=(ImageButton)findViewById(R.id.title_reload);
		title_reload.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				RefreshData();
			}});	
	}
	
	
	/**
	 * Back to page 1 with no pager. The new bindData replaces loadTask, so a page still loading
	 * for the old list is dropped by the handler. The banner's bitmaps are recycled and its ads
	 * are fetched again.
	 */
	void RefreshData()
	{
		listBranchUser.clear();
		PageIndex=1;
		pager=null;
		if(goodslistadapter!=null)
			goodslistadapter.notifyDataSetChanged();
		iq_common.GoodsListAdapter_viewMap.clear();
		iq_common.goodscache.clear();
		freeAllBitmap();
			bindData();
			iq_common.isFavedChange=false;
		 if(imageadapter!=null)
		 {
			 plistgallery.setVisibility(View.GONE);
			 imageadapter.RecycleBitmap();
		 }
		createPlistView();
	}
	
	private int PageIndex=1;
	// The newest load, until its page is in; no further page is asked for meanwhile.
	private LoadDataThread loadTask;
	private void bindData() {
		// Replacing the field is what makes an earlier task's result fail the msg.obj check in the
		// handler.
		loadTask=new LoadDataThread();
		loadTask.execute();
	}


	private ArrayList<BranchUser> getData(int page)
	{
		// Runs on the AsyncTask worker thread. It uses Sorttype as it is when it runs, and the page
		// the load was made for. pageSize must parse as an int or this throws.
		return BranchUser.listShop("", page, Integer.parseInt(iq_common.pageSize), Sorttype);
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键的处理
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Super is not called, so the Activity's own Back handling does not start here and the
			// key is reported as not handled.
			return false;
		} else 
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Recycles cached cell bitmaps before start and from end up to totalItemCount. Example from
	 * onScroll: first 5, visible 6, total 30 give start 4, end 11 and a bound of 28. That frees
	 * positions 0–3 and 11–27.
	 */
	private void releaseBitmap(int start, int end,int totalItemCount) {
		Utility.WriteLog(TAG,"start:" + start + "end :" + end+"cache size:"+iq_common.goodslistcellCache.size());
		int currentcount=totalItemCount;
		// 清空所有当前显示项之前的且加载过的图片
		for (int del = 0; del < start; del++) {
			// 清理
			
			if (iq_common.goodslistcellCache.get(del) != null) {
				Utility.WriteLog(TAG, "release position:" + del);
				iq_common.goodslistcellCache.get(del).recycleBitmap(del);
				// The index is boxed, so entries are removed by map key.
				iq_common.goodslistcellCache.remove(Integer.valueOf(del));
				iq_common.GoodsListAdapter_viewMap.remove(Integer.valueOf(del));
			}
		}
		
		
		freeBitmapFromIndex(end,currentcount);
		
	}
	private void freeBitmapFromIndex(int end,int currentcount)
	{
		for (int del = end; del < currentcount; del++) {
			// 清理
			if (iq_common.goodslistcellCache.get(del) != null) {
				iq_common.goodslistcellCache.get(del).recycleBitmap(del);
				iq_common.goodslistcellCache.remove(Integer.valueOf(del));
				iq_common.GoodsListAdapter_viewMap.remove(Integer.valueOf(del));
				Utility.WriteLog(TAG, "release position:" + del);
			}
		}
	}
	
	/**
	 * Walks each cached cell's dataCache and recycles every bitmap not already recycled, then
	 * drops the view map. Refresh, pause and resume call it before new rows are bound.
	 */
	private void freeAllBitmap()
	{
		Iterator it = iq_common.goodslistcellCache.values().iterator();
		while (it.hasNext()) {
			goodslistBitmapCache item = (goodslistBitmapCache)it.next();
			if(item!=null)
			{
				item.dataCache.size();
				Iterator i=item.dataCache.values().iterator();
				while (i.hasNext()) 
				{
					Bitmap o=(Bitmap) i.next();
					if(o!=null&&!o.isRecycled())
					 o.recycle();
					item.dataCache.remove(o);
			}
		  }
			iq_common.goodslistcellCache.remove(item);
		}
		
		iq_common.GoodsListAdapter_viewMap.clear();
	}
	
	@Override
	protected void onDestroy() {
		// Stops the banner timer thread so it no longer posts state 8 messages after the activity
		// is gone.
		if(bannerTimer!=null)
			bannerTimer.cancel();
		Utility.WriteLog(TAG, "on destroy");
			super.onDestroy();
	}
	
	@Override
	public void onRefresh() {
		RefreshData();
		 // The pull header is reset at once, without waiting for the reload to finish.
		 onLoad();
	}
	
	@Override
	public void onLoadMore() {
		// While a page is still loading only the footer is reset, and PageIndex waits for it.
		// PageIndex is raised before the check, so a refused load still leaves it one past
		// pagecount.
		if(loadTask!=null)
		{
			onLoad();
			return;
		}
		PageIndex++;	
		Utility.WriteLog(TAG, "on load more");
		//pager.pagecount 大于传递的page 时候才加载
		if( pager ==null || PageIndex<=pager.pagecount)
        {
			bindData();
			 onLoad();
        }        
	}
	
	private boolean isOnTouch=false;
	 /**
	  * Runs on the main looper. State 1 delivers a loaded page, 2 steps the adv_gallery_adapter
	  * gallery, and 8 steps the banner from the timer.
	  */
	 private final Handler handler = new Handler(Looper.getMainLooper()) {			
			public void handleMessage(Message msg) 
			{
				int state=msg.getData().getInt("state");
				int idx=msg.getData().getInt("idx");
				switch(state)
				{
				case 1:
					// The page of a load that a refresh has since replaced is dropped, so its rows
					// don't join the new list.
					if(msg.obj!=loadTask)
						break;
					loadTask=null;
					home_progress.setVisibility(View.INVISIBLE);
					ArrayList<BranchUser> tmplistBranchUser=msg.getData().getParcelableArrayList("listbranch");
					// pager comes only from the first non-empty page after a reset; later pages do
					// not change the page count.
					if (pager == null && tmplistBranchUser.size() > 0) {
						pager = tmplistBranchUser.get(0).pager;
						Utility.WriteLog(TAG,"current page:"+PageIndex+"data record size:"+pager.resultscount+"page count:"+pager.pagecount);
					}
				
					if (pager != null)
					{
						// Example with pagecount 3: at PageIndex 2 the footer stays. At 3 the
						// footer is hidden and the end-of-data toast shows. Rows are still
						// appended while PageIndex is at most 3.
						if(pager.pagecount>PageIndex)
						{
							homelistview.showFoot(true);
						}
					    else
					    {
							homelistview.showFoot(false);
							Utility.showToast(mcontext, mcontext.getString(R.string.alert_dataend));// 数据结束提示
						}
						if(pager.pagecount >= PageIndex)// 当前页 有数据 显示
						{
							for (BranchUser branchuser : tmplistBranchUser) {
								if(branchuser!= null)
									listBranchUser.add(branchuser);
							}
							// The adapter is made once and wraps listBranchUser itself; later
							// pages only add to that list and notify.
							if (goodslistadapter == null) {
								Utility.WriteLog(TAG, "set adapter now");
								goodslistadapter = new GoodsListAdapter(showall_home_list.this,listBranchUser);
								homelistview.setAdapter(goodslistadapter);
								homelistview.setVisibility(View.VISIBLE);
							}
						}
						if(goodslistadapter!=null)
						goodslistadapter.notifyDataSetChanged();
					}
				
			// An empty list after a load, including an empty first page, shows the network error
			// toast.
			if (listBranchUser.size() < 1) {
				Utility.showToast(mcontext, showall_home_list.this.getString(R.string.alert_NetWorkErr));// 网络请求失败
			} 
			 	// The banner is loaded only after a first-page result, so it follows a refresh or
			 	// a resume.
			 	if(PageIndex==1)
		            createPlistView();
			Utility.WriteLog(TAG, "finish is end");
					break;
				case 2:
					Utility.WriteLog(TAG, "do again,position is:"+adv_gallery_adapter.position);
					adv_gallery_adapter.position++;
					// Wraps to the first item after the last. Example: 4 items at position 3 gives
					// 4, which is past 3, so position becomes 0.
					if(adv_gallery_adapter.position>adv_gallery_adapter.list.size()-1)
					{
						adv_gallery_adapter.position=0;
					}
					gallery.setSelection(adv_gallery_adapter.position);
					break;
				case 8:
					// idx comes from the timer task; the dots are redrawn to match the selection.
					plistgallery.setSelection(idx);
					createImageView(idx,plistgallery.getCount());
					break;
				}
			}
	 };
	@Override
	public void onXScrolling(View view) {
	}
	private void onLoad() {
		// Stops both the header and the footer animations and stamps the header with the current
		// time.
		homelistview.stopRefresh();
		homelistview.stopLoadMore();
		String datestr=iq_common.getDateString(new Date());
		homelistview.setRefreshTime(datestr);
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		lastItem = firstVisibleItem + visibleItemCount - 2;
		int start=firstVisibleItem-1;
		int end=start+visibleItemCount+1;
		Utility.WriteLog(TAG,"totalItemCount:"	+ totalItemCount+",first:"+start+ "visibleItemCount:"+ visibleItemCount);
		// The bound passed is two below totalItemCount, so cache entries at the last two positions
		// are not freed here.
		releaseBitmap(start, end,totalItemCount-2);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The next page loads only when scrolling stops with the last loaded entry on screen and no
		// page is still loading. An empty list gives -1 here.
		if (lastItem ==listBranchUser.size()-1&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE&&loadTask==null) {
			PageIndex++;
			// pager.pagecount 大于传递的page 时候才加载
			if (pager ==null|| PageIndex<= pager.pagecount) 
				{
				bindData();
			}		
		} 
	}
	
	


	/**
	 * 下拉刷新数据
	 * 
	 */
	private class LoadDataThread extends
	AsyncTask<Boolean, Integer, ArrayList<BranchUser>> {
		// Taken on the main thread when the load is made, so the page asked for is the one
		// PageIndex named then.
		private final int page=PageIndex;

		@Override
		protected void onPreExecute() {
			home_progress.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(ArrayList<BranchUser> result) {
			// The task sends itself as msg.obj, so the handler can tell whether this result
			// belongs to the current load.
			Message msg=handler.obtainMessage();
			Bundle b=new Bundle();
			b.putInt("state", 1);
			b.putParcelableArrayList("listbranch", result);
			msg.setData(b);
			// The result goes through the handler instead of being handled here; both run on the
			// main thread.
			msg.obj=this;
			handler.sendMessage(msg);
		}

		@Override
		protected ArrayList<BranchUser> doInBackground(Boolean... params) {
			ArrayList<BranchUser> tmpListBranchUser = getData(page);
			Utility.WriteLog(TAG, "favlist size is :" + tmpListBranchUser.size());
			return tmpListBranchUser;
		}
	}
	private void getParameters()
	{
		Sorttype=getIntent().getIntExtra("sorttype", 3);
	}
	 /**
	  * true replaces any running timer with one that fires at once and then every 10 seconds;
	  * false cancels the timer, which must already exist.
	  */
	 private void setGalleryMovie(boolean flag)
     {
    	 if(flag)
    	 {
    		 if(bannerTimer!=null)
    			 bannerTimer.cancel();
    		 bannerTimer=new Timer();
    		 bannerTimer.schedule(new TimerTask()
    		 {
    			 // The count is taken once, when the task is created, and stays the wrap bound for
    			 // this timer.
    			 int count=imageadapter.getCount();
    			 int idx=0;
				@Override
				public void run() 
				{
					// The run happens on the Timer thread. After a touch it sleeps 20 seconds and
					// then still advances once.
					if(isOnTouch)//如果手动滑动了,暂停20秒
					{
					    try {
							Thread.sleep(20000);
							isOnTouch=false;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				    idx=plistgallery.getSelectedItemPosition();
				    idx++;
				    // Example: 4 ads with item 3 selected give 4, which wraps to 0.
				    if(idx>=count)
				    {
				    	idx=0;
				    }
				    
				    Message msg=handler.obtainMessage();
				    Bundle b=new Bundle();
				    b.putInt("state", 8);
				    b.putInt("idx", idx);
				    msg.setData(b);
				    handler.sendMessage(msg);
				}
    		 },0,10*1000);
    	 }
    	 else
    	 {
    		 bannerTimer.cancel();
    	 }
     }
	 /**
	  * Rebuilds the page dots: count views of 10×10 px with 10/3 px margins. Only index id gets
	  * the "on" drawable.
	  */
	 void createImageView(int id,int count)
	 {
		 imagelist=(LinearLayout)findViewById(R.id.imagelist);
		 imagelist.removeAllViews();
		 LinearLayout.LayoutParams WClayoutParams = new LinearLayout.LayoutParams(10,10);
			WClayoutParams.setMargins(10, 3, 10, 3);
			for(int i=0;i<count;i++)
			{
				ImageView imageview=new ImageView(this);
				if(i==id)
					imageview.setBackgroundResource(R.drawable.pagecontroll_on);
				else
					imageview.setBackgroundResource(R.drawable.pagecontroll_off);
				imagelist.addView(imageview, WClayoutParams);
			}
	 }
	 void setGalleryView()
	 {
		 plist.setVisibility(View.VISIBLE);
		 plistgallery.setVisibility(View.VISIBLE);
		plistgallery.setHorizontalFadingEdgeEnabled(false);	 
		 // The adapter wraps myplist as it was when this ran; a later download replaces myplist
		 // with a new list.
		 imageadapter=new AdvImageAdapter(mcontext, 0, myplist,0,false);
		 plistgallery.setAdapter(imageadapter);
		 createImageView(0,plistgallery.getCount());
		 // Adds a BELOW rule so the goods list is laid out under the banner.
		 setXlistViewBleow(plist.getId());
		setGalleryMovie(true);
		plistgallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		 {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) 
			{
			   int idx=plistgallery.getSelectedItemPosition();
			   createImageView(idx,plistgallery.getCount());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) 
			{
			}
			 
		 });
		plistgallery.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) 
			{
				   int idx=plistgallery.getSelectedItemPosition();
				   createImageView(idx,plistgallery.getCount());
				   isOnTouch=true;
				// Returning false lets the gallery still handle the touch; isOnTouch only delays
				// the timer.
				return false;
			}
		});
		plistgallery.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView parent, View v, int position,long id) 
			{
				// Type 1 opens the shop's goods, 4 a web page, 2 a goods detail and 3 a magazine
				// list; any other type does nothing.
				if (position < myplist.size())
				{
					Advertising item=myplist.get(position);
					if(item.type==1)
					{
						Intent i = new Intent(mcontext,GoodsWaterFall.class);
						i.putExtra("position",0);
						i.putExtra("shopid", item.userid);
						i.putExtra("shopname", item.name);
						startActivity(i);
					}
					else if(item.type==4)
					{
						Intent i_webview = new Intent(mcontext,WebViewActivity.class);
						i_webview.putExtra("urlStr", item.url);
						i_webview.putExtra("projectname", item.name);
						startActivity(i_webview);
					}
					else if(item.type==2)
					{
						Intent i_detail = new Intent(mcontext,goodsDetail.class);
				    	i_detail.putExtra("isadv", true);
				    	i_detail.putExtra("goodsid",item.goodsid);
				    	i_detail.putExtra("goodsname", item.name);
				    	startActivity(i_detail);
					}
					else if(item.type==3)
					{
						 Intent intentcoupon=new Intent(mcontext, magazine_content_list.class);
						 intentcoupon.putExtra("projectid", item.projectid);
						 intentcoupon.putExtra("projecttitle", item.name);
						 startActivity(intentcoupon);
					}
				}
			}
		});
	}
	 
	 /**
	  * Fetches the ad list on a worker thread and builds the banner on the main thread when ads
	  * come back.
	  */
	 private class getAdvProjectList extends AsyncTask<String,Integer,Integer>
		{
			@Override
			protected void onPreExecute() 
			{
				plistprogressbar.setVisibility(View.VISIBLE);
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Integer result) 
			{
				plistprogressbar.setVisibility(View.GONE);
				Utility.WriteLog(TAG, "myplist:"+myplist.size());
				// With no ads, only the progress bar is hidden and the banner stays as it was.
				if(myplist!=null&myplist.size()>0)
				  setGalleryView();
				super.onPostExecute(result);
			}

			@Override
			protected Integer doInBackground(String... args)
			{
				// The worker thread replaces the list, leaving the one the shown gallery holds as it
				// is. onPostExecute builds the gallery only when the new list is non-empty.
				myplist=Advertising.GetAdvertising();
				return myplist!=null?myplist.size():0;
			}
		}
	 private void setXlistViewBleow(int id)
	 {
		 // The cast requires the list's parent to be a RelativeLayout; the BELOW rule is added to
		 // its existing params.
		 RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams) homelistview.getLayoutParams();
		 lp.addRule(RelativeLayout.BELOW, id);
		 homelistview.setLayoutParams(lp);
	 }

	@Override
	public void onUp() {
	}

	@Override
	public void onDown() {
		// Hides the banner on onDown only when ads are loaded; onFirst shows it again under the
		// same condition.
		if(plist!=null  && myplist.size()>0)
		{
			plist.setVisibility(RelativeLayout.GONE);
		} 
	}

	@Override
	public void onFirst() {
		if(plist!=null&  myplist.size()>0)
			plist.setVisibility(RelativeLayout.VISIBLE);
	}
}

/*
 * Shows a paged, scrollable list of BranchUser records fetched with BranchUser.getFavShopsList,
 * and writes each record to a local DBBranchUser store. A refresh resets PageIndex and pager,
 * frees cached bitmaps and starts a LoadDataThread; a refresh comes on resume, from the reload
 * button or from a pull-down. The load's result returns to the main thread as a state-1 message,
 * which appends rows, sets the footer and creates the adapter the first time. Later pages are
 * asked for from the list footer or when scrolling stops on the last row; no further page is asked
 * for while loadTask is set. Scrolling also recycles cached row bitmaps outside the visible window
 * in the static iq_common caches, and the lifecycle methods send analytics reports around the
 * screen's life.
 */
package com.torveto.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torveto.R;
import com.torveto.adapter.Adv_Gallery_Adapter;
import com.torveto.adapter.GoodsListAdapter;
import com.torveto.db.DBBranchUser;
import com.torveto.entity.BranchUser;
import com.torveto.entity.Pager;
import com.torveto.entity.goodslistBitmapCache;
import com.torveto.popwindows.createPopupWindow;
import com.torveto.util.Global;
import com.torveto.util.Utility;
import com.torveto.util.iq_common;
import com.torveto.widget.ImageButton_onTouch;
import com.torveto.widget.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;

/**
 * The activity is its own XListView refresh, load-more and scroll listener, so every list event
 * lands in the methods below.
 */
public class home_list extends Activity implements XListView.IXListViewListener, XListView.OnXScrollListener {

	
	
	/**
	 * Page identifier passed to ic.countPage, and stored as ic.prePage when the screen stops.
	 */
	private static String currentPage ="6";
	private static String TAG = "home_list";
	iq_common ic = new iq_common();
	/**
	 * Last visible data row as computed in onScroll; compared with the last loaded row to decide
	 * when to load the next page.
	 */
	int lastItem = 0;
	private int scrollview_height;
	private ProgressBar progressBar;
	/**
	 * Opens the analytics event and reports entry with flag "1"; onEventStop closes the event and
	 * reports "2".
	 */
	private void onEventStart()
	{
		MobclickAgent.onEventBegin(mcontext,ic.eventFav, "oncreate");
		ic.countPage(mcontext, currentPage, ic.prePage, "", "1", ids);		

	}
	
	private void onEventStop()
	{
		MobclickAgent.onEventEnd(mcontext,ic.eventFav, "onend");
		ic.countPage(mcontext, currentPage, ic.prePage, "", "2", ids);		
		// Set after the report, so later countPage calls that read ic.prePage see this page as the
		// previous one.
		ic.prePage = this.currentPage;		
	}
	
	@Override
	protected void onStop() {
		onEventStop();		
		super.onStop();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		global = (Global) getApplicationContext();
		mcontext= this;
		getview();
		onEventStart();		
		
	}
	
    @Override
    public void onPause(){
    	super.onPause();
    	MobclickAgent.onPause(this);
    	// The list is emptied and the adapter notified before bitmaps are recycled, so no shown
    	// row still draws freed bitmaps; onResume reloads from page one.
    	listBranchUser.clear();
    	if (goodslistadapter != null)
    	{
    		goodslistadapter.notifyDataSetChanged();
    		
    	}
    	freeAllBitmap();
    	iq_common.GoodsListAdapter_viewMap.clear();
    	iq_common.goodscache.clear();
    	
    }
    
	@Override
	protected void onResume() {
		Utility.WriteLog(TAG,"onResume the activity");
		// Each return to the screen, including coming back from AddFav, reloads from page one.
		RefreshData();	
		iq_common.isFavedChange = false;
		super.onResume();
		MobclickAgent.onResume(this);
		
	}

    private RelativeLayout advertislayout_button;
    private Gallery gallery;
    private Adv_Gallery_Adapter adv_gallery_adapter;
    private Timer timer;
    private int time = 5000;
    
    /**
     * Runs on the main thread; the Bundle's "state" chooses between a finished page load (1) and a
     * gallery step (2).
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
    	public void handleMessage(Message msg)
    	{

        	int state = msg.getData().getInt("state");
    		
            switch (state)
            {
                case 1:
                	// The page of a load that a refresh has since replaced is dropped, so its rows
                	// don't join the new list.
                	if (msg.obj != loadTask)
                		break;
                	loadTask = null;

                	homelistview.setVisibility(View.GONE);      	   
					home_progress.setVisibility(View.GONE);
					
					// The Global flag limits this reminder to once, but an empty result below
					// shows it again regardless of the flag.
					if (!global.isWasShowAddshopsRemind())
					{
						createPopupWindow createpopup = new createPopupWindow();

						PopupWindow mPopupWindow =createpopup.showAddShopsRemind(((Activity)mcontext));

						mPopupWindow.showAtLocation(((View) findViewById(R.id.locations_home_list_container)),
								Gravity.CENTER, 0, 0);	

						global.setWasShowAddshopsRemind(true);
					}

					
					ArrayList<BranchUser> tmplistBranchUser = msg.getData().getParcelableArrayList("listbranch");
			    	Utility.WriteLog(TAG, "state is finish");
			    	// pager is taken only from the first record of the first non-empty page after
			    	// a refresh, and is kept for later pages.
			    	if (pager == null && tmplistBranchUser.size() >0)
			    	{
			    		pager = tmplistBranchUser.get(0).pager;
			    		Utility.WriteLog(TAG, "current page:"+ PageIndex+ "data record size:" + pager.resultscount + "page count:" + pager.pagecount);    			    		
			    	}
			    	
			    	
		    		if (pager != null)
		    		{
	    		    	// Example: with pagecount 3, PageIndex 2 keeps the footer; PageIndex 3
	    		    	// hides it and shows the end-of-data toast, yet that page's rows are still
	    		    	// added because 3 >= 3.
	    		    	if (pager.pagecount > PageIndex)
	    		    	{
	    					homelistview.showFoot(true);
	    		    	}
	    		    	else
	    		    	{
	    		    		homelistview.showFoot(false);
	    		    		Utility.showToast(mcontext, mcontext.getString(R.string.alert_dataend));
	    		    	}
			    		
			    		if (pager.pagecount  >=  PageIndex)
			    		{
			        		DBBranchUser dbbranchuser = new DBBranchUser(home_list.this);

			        		for (BranchUser branchuser : tmplistBranchUser) {
			        			if (branchuser !=null)
			        			{
			        				listBranchUser.add(branchuser);
			        				dbbranchuser.updateData(branchuser);
			        			}
			        		}

					    	// The adapter is made once and shares listBranchUser, so later pages
					    	// only need notifyDataSetChanged.
					    	if (goodslistadapter == null)
					    	{
					    		Utility.WriteLog(TAG, "set adapter now");
					        	goodslistadapter = new GoodsListAdapter(home_list.this, listBranchUser);

					        	homelistview.setAdapter(goodslistadapter);
					        	homelistview.setVisibility(View.VISIBLE);
					    	}   		    			
			    		}
				    	
				    	if (goodslistadapter != null)
				    	{
				    		goodslistadapter.notifyDataSetChanged();
				    		
				    	}			    		
			    	}

			    	
			    	// With no rows, for example when the first page came back empty and pager
			    	// stayed null, the list is hidden and the reminder popup is shown.
			    	if (listBranchUser.size() < 1)
					{
			    		
						homelistview.setVisibility(View.GONE);      	   
			    		
						createPopupWindow createpopup = new createPopupWindow();

						PopupWindow mPopupWindow =createpopup.showAddShopsRemind(((Activity)mcontext));

						mPopupWindow.showAtLocation(((View) findViewById(R.id.locations_home_list_container)),
								Gravity.CENTER, 0, 0);	
						
						global.setWasShowAddshopsRemind(true);						
						
					}   
			    	else 
			    	{
						homelistview.setVisibility(View.VISIBLE);
			    	}
			    
                    break;        
                    
                case 2:

                	Utility.WriteLog(TAG, "do again,position is:"+ adv_gallery_adapter.position );
                	
                	// Steps the gallery and wraps: with 3 items, position 2 becomes 3, which is
                	// past 2, so it resets to 0.
                	adv_gallery_adapter.position ++;
                	if(adv_gallery_adapter.position >(adv_gallery_adapter.list.size()-1))

                	{
                		adv_gallery_adapter.position = 0;
                	}

                	
					gallery.setSelection(adv_gallery_adapter.position);             	
					
					

                    break;
            }
    	}
    	
    	
    	
    };	

    
	
	
	GoodsListAdapter goodslistadapter;
	private ProgressBar home_progress;
	XListView homelistview;
	
	Context mcontext;

	
	void getview()
	{
		setContentView(R.layout.home_list_screen);
		// The row bitmap cache is static in iq_common, so entries left from an earlier instance
		// are dropped before the list is built.
		iq_common.goodslistcellCache.clear();
		home_progress =  (ProgressBar)findViewById(R.id.home_progress);

		homelistview = (XListView)findViewById(R.id.locations_home_list);

		setTitle();
		
		homelistview.setPullLoadEnable(true);

		homelistview.setXListViewListener(this);
		homelistview.setOnScrollListener(this);		

	}
	
	/**
	 * Field initializers run in declaration order, so ic is already built when getIDS runs.
	 */
	private String ids = ic.getIDS();//统计方法中所要用的IDs
	
	ImageButton addFavbtn;
	void setTitle()
	{
		RelativeLayout titlebar = (RelativeLayout)findViewById(R.id.titlebar);
		titlebar.setVisibility(View.VISIBLE);
		
		addFavbtn = (ImageButton) findViewById(R.id.addfav);
		addFavbtn.setVisibility(View.VISIBLE);
		ImageButton_onTouch.setButtonFocusChanged(addFavbtn);
		
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(getString( R.string.title2));
		
		 addFavbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					//收藏逻辑实现
					Intent addfavIntent = new Intent(mcontext, AddFav.class);
		    		// On return, onResume refreshes the list from page one.
		    		startActivityForResult(addfavIntent,1234);   
				}
			});		


		ImageButton title_reload = (ImageButton) findViewById(R.id.title_reload);

		title_reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				RefreshData();
			}
		});		
	}
	

	
	void RefreshData()
	{
		// Paging is reset so the handler takes pager afresh from the next result.
		listBranchUser.clear();
		PageIndex = 1;
		pager = null;

		homelistview.setVisibility(View.GONE);

		if (goodslistadapter != null)
		{
			goodslistadapter.notifyDataSetChanged();
		}
		
		homelistview.setVisibility(View.VISIBLE);		
		

		
    	freeAllBitmap();
    	iq_common.GoodsListAdapter_viewMap.clear();
    	iq_common.goodscache.clear();
		// bindData replaces loadTask, so a load still running from before fails the handler's
		// identity check and its rows are dropped.
		bindData();	
		//这里如果刷新，就要修改收藏为否了
		iq_common.isFavedChange = false;
	}
	
    private void bindData() {
        // The task reads PageIndex when it is constructed, so PageIndex must already hold the
        // wanted page.
        loadTask = new LoadDataThread();
        loadTask.execute(new Boolean[] { });
    }
    

	private Pager pager;
	ArrayList<BranchUser> listBranchUser = new ArrayList<BranchUser>();


	
    private ArrayList<BranchUser> getData(int page) {

    	Global global = (Global)getApplication();
    	
    	// The page size is parsed from the string iq_common.pageSize on every call; a non-numeric
    	// value throws inside the background task.
    	return BranchUser.getFavShopsList(global.getPhoneId(),"1",page, Integer.parseInt(iq_common.pageSize));
       
    }
    

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false without calling super, so the back key is reported unhandled and
		// Activity's default back processing is skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;

		}			    	
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Frees cached cells before start and from end up to totalItemCount; each freed position has
	 * its bitmaps recycled and is removed from both goodslistcellCache and
	 * GoodsListAdapter_viewMap.
	 */
	private void releaseBitmap(int start,int end,int totalItemCount)
	{
		Utility.WriteLog(TAG, "start:"+ start + "end :"+ end +"cache size:" + iq_common.goodslistcellCache.size());
		// A negative start, such as the -1 onScroll passes at the top of the list, skips this
		// loop.
		for (int del =0;del < start;del++)

		{
			if (iq_common.goodslistcellCache.get(del) != null)
			{
				Utility.WriteLog(TAG, "release position:"+del);
				iq_common.goodslistcellCache.get(del).recycleBitmap(del);
				iq_common.goodslistcellCache.remove(del);
				iq_common.GoodsListAdapter_viewMap.remove(del);
			}
		}
		
		freeBitmapFromIndex(end, totalItemCount);
		
	}
	
	private void freeBitmapFromIndex(int end, int currentcount) {
		for (int del =end;del < currentcount;del++)
		{
			if (iq_common.goodslistcellCache.get(del) != null )
			{
				iq_common.goodslistcellCache.get(del).recycleBitmap(del);
				iq_common.goodslistcellCache.remove(del);
				iq_common.GoodsListAdapter_viewMap.remove(del);
				Utility.WriteLog(TAG, "release position:"+del);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		if (timer != null)
		{
			timer.cancel();
		}
		freeAllBitmap();	
		super.onDestroy();
	}

	/**
	 * Recycles each bitmap not yet recycled in every cell cache, then empties the view map.
	 */
	private void freeAllBitmap() {
		for (goodslistBitmapCache cellCache : iq_common.goodslistcellCache.values())
		{
			if (cellCache != null)
			{
				cellCache.dataCache.size();
				for (Bitmap bitmap : cellCache.dataCache.values())
				{
					if (bitmap != null &&  ! bitmap.isRecycled())
					{
						bitmap.recycle();
					}
					cellCache.dataCache.remove(bitmap);
				}
			}
			iq_common.goodslistcellCache.remove(cellCache);
		}
		
		iq_common.GoodsListAdapter_viewMap.clear();
		
	}

	private int PageIndex= 1;
	// The newest load, until its page is in; no further page is asked for meanwhile.
	private LoadDataThread loadTask;

	private class LoadDataThread extends AsyncTask<Boolean, Integer, ArrayList<BranchUser>> {
		// Taken on the main thread when the load is made, so the page asked for is the one
		// PageIndex named then.
		private final int page = PageIndex;

        /**
         * Runs on the main thread before the background work, so the spinner shows for the whole
         * load.
         */
        protected void onPreExecute() {

     	   home_progress.setVisibility(View.VISIBLE);    	   
       
            super.onPreExecute();
        }
 

 
        protected void onPostExecute(ArrayList<BranchUser> result) {
        	
        	
        	// Setting msg.obj to this task lets the handler compare it with loadTask and drop
        	// results of a replaced load.
        	Message msg = handler.obtainMessage();
    		Bundle bundle = new Bundle();
    		
            bundle.putInt("state",1);
            bundle.putParcelableArrayList("listbranch",result);             	
            msg.obj = this;
        	msg.setData(bundle);
        	handler.sendMessage(msg);
        }
 

 
        @Override
        protected ArrayList<BranchUser> doInBackground(Boolean... params) {
        	// Runs off the main thread and uses only the page captured at construction.
        	ArrayList<BranchUser> tmpListBranchUser = getData(page);
        	
			Utility.WriteLog(TAG, "favlist size is :"+ tmpListBranchUser.size());

			return tmpListBranchUser;
        }
    }
	@Override
	public void onRefresh() {
		// 重置所有的东西，从头开始读取数据。
		RefreshData();

        // The pull header is reset at once, not when the data arrives.
        onLoad();
		
	}

	@Override
	public void onLoadMore() {
		
		// While a page is still loading only the footer is reset, and PageIndex waits for it.
		// Otherwise PageIndex goes up first. Loading happens only when the page count is still
		// unknown or the new index is within it.
		if (loadTask != null)
		{
			onLoad();
			return;
		}
		PageIndex++;
		Utility.WriteLog(TAG, "on load more");

		//先判断有没有页码
		if (pager  == null  ||  PageIndex <= pager.pagecount)
		{
			// Example: with pagecount 2 and PageIndex 1, the index becomes 2 and page 2 loads; a
			// further call raises it to 3 and loads nothing.
			bindData();
	        onLoad();	        
		}	

	}
	
	private void onLoad() {

		// Ends both the pull-down and the footer loading states and stamps the header with the
		// current time from iq_common.getDateString.
		homelistview.stopRefresh();
		homelistview.stopLoadMore();

		final String datestr = iq_common.getDateString(new Date());
		homelistview.setRefreshTime(datestr);
	}

	private boolean isClick = false;
	/**
	 * The remaining XListView scroll callbacks need no action here.
	 */
	@Override
	public void onDown() {
		
	}

	@Override
	public void onFirst() {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
		
		// Example: firstVisibleItem 0 and visibleItemCount 5 give lastItem 3 and first -1, so
		// releaseBitmap(-1, 5, totalItemCount-2) frees only cached cells from 5 up to
		// totalItemCount-3.
		lastItem = firstVisibleItem+visibleItemCount-2;	
		final int first = firstVisibleItem -1;
		Utility.WriteLog(TAG, "totalItemCount:"+totalItemCount + ",first:"+first + "visibleItemCount:"+visibleItemCount);
		releaseBitmap(first, first+visibleItemCount+1, totalItemCount-2);
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		// The next page loads only when scrolling stops with lastItem on the last loaded row and
		// no page is still loading. PageIndex is raised before the check against pagecount.
		if ((lastItem == (listBranchUser.size()-1)) && (scrollState ==AbsListView.OnScrollListener.SCROLL_STATE_IDLE ) && loadTask == null)
		{
			//最后一个项目并且load more字符串已经显示的时候读取更多数据。
			PageIndex++;
			// Example: with 10 rows loaded and lastItem 9 when scrolling stops, PageIndex 1
			// becomes 2, and page 2 loads if pagecount is unknown or at least 2.
			if (pager== null || PageIndex <= pager.pagecount)
			{
				bindData();
			}			
		}
		
	}

	@Override
	public void onUp() {
		
	}
	
	@Override
	public void onXScrolling(View view) {
		
	}	
	
	Button allgoods;
	TextView button;
	Global global;

}

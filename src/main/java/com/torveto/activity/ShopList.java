/*
 * Shows a shop's branches as a paged list, loading each page on a background task and opening a
 * map screen for a tapped branch. onCreate reads the intent extras, falling back to the last saved
 * coordinates, then builds the title bar and a "load more" footer, then calls bindData to start a
 * LoadBranchDataThread. Its onPostExecute appends the page to listBranch, keeps the first result's
 * pager for the page count, creates the adapter once and shows or hides the footer. PageIndex,
 * pager, adapter and listBranch are shared state: the refresh button, the footer click and an idle
 * scroll change PageIndex before calling bindData, and refreshData resets all four.
 */
package com.torveto.activity;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.torveto.R;
import com.torveto.adapter.ShopListAdapter;
import com.torveto.entity.Branch;
import com.torveto.entity.Pager;
import com.torveto.sydedex.sydedexMapview;
import com.torveto.util.AsyncImageLoader;
import com.torveto.util.Global;
import com.torveto.util.Utility;
import com.torveto.util.imageSize;
import com.torveto.util.iq_common;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnScrollListener so that scrolling to the last row can fetch the next page.
 */
public class ShopList extends ListActivity implements AbsListView.OnScrollListener {
	private String TAG="shoplist";
	Context mcontext;
	List<Branch> listBranch=new ArrayList<Branch>();//存放Branch列表
	/**
	 * Never used at this value: getParameters overwrites it with "30000" before any fetch.
	 */
	private String distance="3000";
	private String lon;
	private String lat;
	/**
	 * One-based number of the page to fetch; callers change it before bindData, and the background
	 * task reads it when it runs.
	 */
	private int PageIndex=1;
	/**
	 * Only ListViewGotoLastLine reads this; the fetch itself uses iq_common.pageSize.
	 */
	private int pagesize=8;//每页条数，用于滚动时定位最后一条
	int lastItem=0;//下拉更多的标准行索引值
	private String bussdistrictid="";
	private String districtid="";
	String currentShopName="";
	String currentShopID="";
	
	private ViewGroup.LayoutParams WClayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT); 
	private ViewGroup.LayoutParams FFlayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT); 
	private ListView listView;
	private ShopListAdapter adapter;
	Button searchbtn;
	TextView button;
	EditText edittext;
	private int signal;
	private ProgressBar progressBar;
	Global global;
	
	private static final int STATE_FINISH = 1;
	private static final int STATE_ERROR = -1;
	private static final int ADD_STATE_FINISH = 2;
	
	 /**
	  * Null until a non-empty page arrives; while it is null, bindData cannot know the page count
	  * and always starts a load.
	  */
	 private Pager pager;
	/**
	 * Static, so it holds only the latest dialog; onPreExecute creates it and onPostExecute
	 * dismisses it.
	 */
	protected static ProgressDialog m_pDialog;
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mcontext=this;
			// Must run before the title is set, because the title text comes from currentShopName
			// read here.
			getParameters();
			setContentView(R.layout.simple_layout);
			global=(Global)getApplicationContext();
			//设置标题
			TextView mTitleText=(TextView)findViewById(R.id.title_text);
			mTitleText.setText(currentShopName);
					
			//返回按钮
			Button mTitle_back_btn=(Button)findViewById(R.id.title_back);
			mTitle_back_btn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					finish();
				}
				
			});
			//刷新按钮
			ImageButton mTtitle_refresh_btn=(ImageButton)findViewById(R.id.title_refresh);
			mTtitle_refresh_btn.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					PageIndex=1;
					refreshData();					
				}				
			});
			// Adds the footer before bindData, so the footer is in place before onPostExecute sets
			// the first adapter, and button and progressBar exist when the task touches them.
			InitMore();
            bindData();//绑定数据
            onEventStart();
        }	
		private void onEventStart()
		{
			MobclickAgent.onEventBegin(this, iq_common.eventAddFav, "oncreate");
		}
		@Override
		protected void onStop() {
			// Closes the event that onEventStart opened in onCreate.
			MobclickAgent.onEventEnd(this, iq_common.eventAddFav, "onend");
			super.onStop();
		}
		 @Override
		protected void onRestart() {
			super.onRestart();
		}
		 @Override
		public void onResume() {
			super.onResume();
			MobclickAgent.onResume(this);//Umeng 记录应用的使用时长
		}
		@Override
		public void onPause() {
			super.onPause();
			MobclickAgent.onPause(this);//Umeng 记录应用的使用时长
		}
		@Override
		protected void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
		}
//初始化 加载更多控件
      private void InitMore(){
    	  // Builds the footer row: a hidden spinner beside a "load more" text that acts as a
    	  // button, centred inside an outer layout.
    	  LinearLayout layout=new LinearLayout(this);
          layout.setOrientation(LinearLayout.HORIZONTAL);
          progressBar=new ProgressBar(this);
          progressBar.setVisibility(View.GONE);
          progressBar.setPadding(0,0, 15, 0);
          layout.addView(progressBar,WClayoutParams);
          button = new TextView(this);
          button.setText(this.getString(R.string.footer_loadmore));
          button.setTextSize(20f);
          button.setGravity(Gravity.CENTER_VERTICAL);
          layout.addView(button,FFlayoutParams);
          layout.setGravity(Gravity.CENTER);         
          LinearLayout loadingLayout=new LinearLayout(this);
          loadingLayout.addView(layout, WClayoutParams);
          loadingLayout.setGravity(Gravity.CENTER);
          listView=this.getListView();
          listView.setOnScrollListener(this);
          listView.addFooterView(loadingLayout);
          button.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					// Unlike the scroll path, this does not disable the button; bindData alone
					// stops loads past the last page.
					PageIndex+=1;
					bindData();
				}

				});
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Turns the visible range into the index of the last branch row. For example, 8
			// branches plus the footer give firstVisibleItem 0 and visibleItemCount 9, so lastItem
			// is 7, which equals listBranch.size() - 1.
			lastItem = firstVisibleItem + visibleItemCount - 2;//加载更多的那一行不计算进去
		}
		
		
	    @Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
	    	       // Loads the next page only once scrolling stops with the last branch row
	    	       // showing, and not while the footer button is disabled for a page still
	    	       // loading; the footer row is left out of lastItem, so it alone cannot trigger
	    	       // this.
	    	       if (lastItem == listBranch.size() - 1 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && button.isEnabled())
	    	        {	    	        	
		    	        	PageIndex++;
		    	        	// PageIndex is raised before this check, so once it passes pagecount
		    	        	// this returns without loading or changing the footer.
		    	        	if((pager!=null&&PageIndex>pager.pagecount)){
		    	        		return;
		    	        	}
		    	        	bindData();
		    				       	
		    			// Shows the loading state; the button stays disabled until onPostExecute
		    			// re-enables it, which blocks further scroll-triggered loads.
		    			button.setText(getString(R.string.alert_loading));
		    			button.setEnabled(false);
		    			progressBar.setVisibility(View.VISIBLE);
	    	        }
			
		}
	    
	    private void refreshData()
	    {
	    	PageIndex=1;
	    	// The shown adapter holds listBranch, so it is told of the clear. Clearing adapter and
	    	// pager makes the next result build a new adapter and reload the page count.
	    	listBranch.clear();
	    	if(adapter!=null)
	    		adapter.notifyDataSetChanged();
	    	adapter=null;
	    	pager=null;
	    	bindData();
	    }
	    
		private void bindData()
		{
			// Stops a fetch only once the page count is known and PageIndex has gone past it.
			if(pager!=null&&PageIndex>pager.pagecount){
				return;
			}
			LoadBranchDataThread mLoadThread=new LoadBranchDataThread();
			mLoadThread.execute();
		}
		private ArrayList<Branch> getBranchListData()
		{
			// Runs on the AsyncTask's worker thread. Integer.parseInt throws if iq_common.pageSize
			// is not a number.
			return Branch.GetBranchList(iq_common.subweb, currentShopID, iq_common.cityid, lat, lon, distance, PageIndex, Integer.parseInt(iq_common.pageSize));
			
		}
		@Override
		protected void onListItemClick(ListView l, View v, int position, long id) {
		
		
			// The footer row's position equals listBranch.size(), so this check keeps footer taps
			// from opening a map.
			if(position<listBranch.size()){
				Branch mbranch=listBranch.get(position);
				if(mbranch!=null){
					Intent i = new Intent(this, sydedexMapview.class);
					i.putExtra("title", mbranch.branchname);
					i.putExtra("address", mbranch.address);
					// Double.parseDouble throws on a null or non-numeric coordinate, so every
					// branch must carry lat and lon.
					i.putExtra("lat",Double.parseDouble(mbranch.lat));
	        		i.putExtra("lon", Double.parseDouble(mbranch.lon));
					startActivityForResult(i, 101);
				}
			}
		}
		
		
	    
		private void getParameters()
		{
			Intent mintent=this.getIntent();			
			lon=mintent.getStringExtra("lon");
			lat=mintent.getStringExtra("lat");
			bussdistrictid=mintent.getStringExtra("bussdistrictid");
			districtid=mintent.getStringExtra("districtid");
			// Always sets the search radius to 30000, whatever the caller passed, so the later
			// null check never applies.
			distance="30000";
			currentShopID=mintent.getStringExtra("shopid");
			currentShopName=mintent.getStringExtra("shopname");			
			Utility.WriteLog(TAG," signal:"+signal);
			if(bussdistrictid==null)
				bussdistrictid="";
			if(districtid==null)
				districtid="";
				// If either coordinate is missing, both are replaced by the saved pair.
				if(lon==null||lat==null)
				{
					//取最后一次的定位坐标
					getHistoryLocation();				
				}						
			if(distance==null)
				distance="";
			
		}
		void getHistoryLocation()
		{
			SharedPreferences settings = getSharedPreferences(iq_common.BroastServiceName, Context.MODE_PRIVATE);
            // Reads the keys "lat" and "long"; each falls back to "0" when nothing was saved.
            lat=settings.getString("lat", "0");
            lon=settings.getString("long", "0");
		}
		
		
		public void showProcessBar(Context mcontext,String msg)
	    {
	    	// Each call builds a new dialog and replaces the static reference, so only the newest
	    	// one can be dismissed through it.
	    	m_pDialog= new ProgressDialog(mcontext);
	    	m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	//设置进度条的形式为圆形转动的进度条
	    	m_pDialog.setMessage(msg);
	    	//进度是否明确
	    	m_pDialog.setIndeterminate(false);
	    	//是否可以取消
	    	m_pDialog.setCancelable(true);
	    	m_pDialog.show();
	    }
		
		//显示listfoot
		private void showListViewFoot()
		{
			button.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		}
		//移除listfoot
		private void removeListViewFoot()
		{
			button.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		}
		//定位到listViewBottom
		public void ListViewGotoLastLine()
		{
			
			// Only pages after the first need this. With 16 branches plus the footer, getCount is
			// 17 and pagesize is 8, so the selection is 17 - 9 = 8, the first row of the second
			// page. The 100 ms delay lets the list take in the new rows first.
			if(PageIndex>1){
				getListView().postDelayed(new Runnable(){
					 @Override
		             public void run() {
						 ListView myListView=getListView();
		                 myListView.setSelection(myListView.getCount()-(pagesize+1));//定位到崭新一条                    
		             }
				}, 100);
			}
		}
	    	//Handler
			private final Handler handler = new Handler(Looper.getMainLooper()) {
		    	    @Override  
		    	     public void handleMessage(Message msg) {  
		    	         int state = msg.getData().getInt("state");  
		    	         switch (state) {  
		    	         case STATE_ERROR:
		    	        	 Toast.makeText(getApplicationContext(), getString(R.string.alert_NetWorkErr), Toast.LENGTH_LONG).show();  
		    	        	 break;   
		    	         default:
		    	        	 break;  
		    	         }  
	        	     }
		    	    
		         };
		         
		         private class LoadBranchDataThread extends AsyncTask<Boolean, Integer, ArrayList<Branch>>{

					@Override
					protected ArrayList<Branch> doInBackground(Boolean... params) {
						
						return getBranchListData(); 
					}
					@Override
					protected void onPostExecute(ArrayList<Branch> result) {
						// Dismisses the dialog first, so it closes on every outcome, including
						// failure.
						m_pDialog.dismiss();
						if(result==null){
							
							Utility.showToast(ShopList.this,
									getString(R.string.alert_NetWorkErr), Toast.LENGTH_SHORT);
							return;
						}
		    			if(result!=null&&result.size()!=0)
		    			{
		    				// The page count comes only from the first branch of the first
		    				// non-empty result after the pager was cleared.
		    				if(pager==null&&result.size()>0)
		    					pager=result.get(0).pager;		    				
		    				if(pager!=null)
		    				{
		    					// A page is appended only when PageIndex is within the page count.
		    					if(pager.pagecount>=PageIndex)
		    					{
		    						showListViewFoot(); //显示加载更多
		    						//将数据添加到listBranch
		    						for(Branch branch:result)
		    						{
		    							listBranch.add(branch);
		    						}								
		    					}
		    					// On the last page the footer is hidden, because there is nothing
		    					// more to load.
		    					if(pager.pagecount==PageIndex)
		    					{
		    						removeListViewFoot();//移除加载更多
		    					}
		    					
		    					// The adapter is built once over listBranch itself, so later pages
		    					// only need notifyDataSetChanged.
		    					if(adapter==null)
		    					{	
		    					 adapter=new ShopListAdapter(ShopList.this, listBranch,global.getSubWeb(),imageSize.getSize2());
		    					  setListAdapter(adapter);
		    					}
		    					
		    				}
		    				if(adapter!=null)
		    				{
		    				adapter.notifyDataSetChanged();		    			
		    			
		    				// Puts the footer back to its idle "load more" state and re-enables
		    				// the scroll trigger.
		    				button.setText(getString(R.string.footer_loadmore));
		    				button.setEnabled(true);
		    				progressBar.setVisibility(View.GONE);
		    				}
		    				
		    			}
		    			else
		    			{
		    				//无数据
		    					Utility.showToast(ShopList.this,
		    							getString(R.string.alert_noresult), Toast.LENGTH_SHORT);
		    				
		    			}
					}
					@Override
					protected void onPreExecute() {
						showProcessBar(ShopList.this,
								getString(R.string.alert_loading));
						super.onPreExecute();
					}
					
		         }
		         
		         
		         /**
		          * Binds a SimpleAdapter cell: image views get a picture loaded asynchronously
		          * from the cell's string, and returning false for any other view lets
		          * SimpleAdapter bind it in the usual way.
		          */
		         public class MyViewBinder implements SimpleAdapter.ViewBinder {
		     		@Override
		     		public boolean setViewValue(View view, Object data,
		     				String textRepresentation) {		     			
		     			if (view instanceof ImageView) {
		     				ImageView iv = (ImageView) view;
		     				// A new loader is made for each bound image. The data is cast to
		     				// String and trimmed, so it must be a non-null String.
		     				AsyncImageLoader  imageLoader = new AsyncImageLoader ();
		     					      				
		     				String temp=(String)data;
		     				 
		     				Global global=(Global)getApplicationContext();
		     				imageLoader.loadDrawable(temp.trim(), iv, ShopList.this, global.getSubWeb(),imageSize.getSize1(),
		     						new AsyncImageLoader.ImageCallback() {
		     							@Override
										public void imageLoaded(
												Bitmap imageDrawable,
												String imageUrl,
												ImageView image) {
		     								// The callback receives the target view, so the bitmap
		     								// goes to the ImageView passed to loadDrawable.
		     								image.setImageBitmap(imageDrawable);
										}
		     							

		     						}, false,false);

		     				return true;
		     			} else {
		     				return false;
		     			}
		     		}

		     	}
}

/*
 * Shows shops as image tiles in a three-column waterfall, fetching one page of BranchUser records
 * at a time on a background task. Each bindData task posts its page to the main-looper handler as
 * state 1, tagged with the refresh generation it started under. The handler appends the page to
 * branchUserList, and AddItemToContainer deals the tiles round-robin into the column layouts that
 * InitLayout builds. Reaching the bottom fetches the next page while pager reports more, and
 * auto-scroll reloads visible tile bitmaps and recycles the rest. RefreshData resets paging and
 * view state so that pages from an earlier generation are dropped, and tapping a tile opens
 * GoodsWaterFall2 for that shop.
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torveto.R;
import com.torveto.entity.BranchUser;
import com.torveto.entity.Goods;
import com.torveto.entity.Pager;
import com.torveto.entity.TbPhoneUser;
import com.torveto.entity.result;
import com.torveto.gridWall.GoodsWaterFall2;
import com.torveto.service.myService;
import com.torveto.util.Global;
import com.torveto.util.Utility;
import com.torveto.util.iq_common;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandsWaterFall extends Activity{
	iq_common ic = new iq_common();
	/**
	 * Taken from ic when the activity is constructed and passed unchanged to each countPage call
	 * in onEventStart and onStop.
	 */
	private String ids = ic.getIDS();
	private Context mcontext;
	/**
	 * Sets the size of column_height, the divisor for itemWidth and the wrap point of the
	 * round-robin column counter in AddItemToContainer.
	 */
	private int              column_count = 3;
    private int              page_count   = 30;
    private String           TAG          = "GoodsWaterFall";
    /**
     * One-based page number read by getshopData on the worker thread; onBottom increments it and
     * RefreshData puts it back to 1.
     */
    private int              PageIndex    = 1;
    private String shopID="";
    private String shopName="";
    private boolean isAdd=true;
    /**
     * Chooses the progress indicator: false shows progressbar for a first load, true shows
     * progressLayout for later pages and hides it again when the page arrives.
     */
    private boolean isScroll=false;

    private LinearLayout     progressLayout;
    private boolean isAll=false;
    private Display                     display;
    ArrayList<BranchUser> branchUserList = new ArrayList<BranchUser>();
	private Pager                  pager;
	result res = null;
	ProgressBar progressbar;
	private ArrayList<LinearLayout> waterfall_items = new ArrayList<LinearLayout>();
	private LazyScrollView   waterfall_scroll;
    private LinearLayout     waterfall_container;
    /**
     * Running total of the heights reported for each column; FlowViewhandler adds each new tile to
     * the lowest total.
     */
    private int[]            column_height;
    /**
     * Keyed by tile view id, which is the tile's loaded_count index, so onAutoScroll can look
     * tiles up by list position.
     */
    private HashMap<Integer, Brand_FlowView>          iviews = new HashMap<Integer, Brand_FlowView>();
    private HashMap<Integer, String> pins = new HashMap<Integer, String>();
    private int              itemWidth;
    private AssetManager     asset_manager;
    private Handler             FlowViewhandler;
    /**
     * True from bindData.onPreExecute until its onPostExecute, so onBottom cannot start a second
     * fetch meanwhile.
     */
    private boolean          isLoading        = false;
    // Counts the RefreshData calls; the handler drops a page fetched before the latest one.
    private int              refreshCount     = 0;

    /**
     * Running index over all tiles across pages; it becomes each tile's id and drives its row
     * index.
     */
    private int              loaded_count     = 0;
    Global global;
    LayoutInflater mLayoutInflater;
    
    /**
     * Page tag sent with both countPage calls; onStop copies it into iq_common.prePage after
     * counting.
     */
    private static String currentPage="2";
    
    @Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brandswatermain);
				
		// The maps and column totals are created before InitLayout builds the columns and before
		// any tile reports its height.
		iviews = new HashMap<Integer, Brand_FlowView>();
		column_height = new int[column_count];
		pins = new HashMap<Integer, String>();
		asset_manager = getAssets();
		global = ((Global) getApplication());		
        mcontext=this;
        iq_common.getDisplayMetrics( mcontext);
        this.getParameters();
        InitLayout();
		// getView must run before bindData is started, because the task's onPreExecute shows
		// progressbar, which getView looks up.
		getView();
		new bindData().execute();	
		
		onEventStart();
	}
    
    /**
     * Starts the analytics event and calls countPage with "1"; onStop ends the event and calls
     * countPage with "2", so the two calls bracket the visible period.
     */
    private void onEventStart(){
		MobclickAgent.onEventBegin(this, iq_common.eventBrandlist, "oncreate");
		ic.countPage(mcontext, currentPage,iq_common.prePage,"", "1", ids);
	}
	
    @Override 
    protected void onStop(){ 
    	MobclickAgent.onEventEnd(this,iq_common.eventBrandlist,"onend");
    	ic.countPage(mcontext, currentPage,iq_common.prePage,"", "2", ids);
    	// prePage is overwritten only after both countPage calls have used its old value.
    	iq_common.prePage=currentPage;
    	super.onStop(); 
    }
    
    @Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void  onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
           
    
    @Override
    public  boolean  onKeyDown(int  keyCode,  KeyEvent  event){  
        switch(keyCode){
	        case KeyEvent.KEYCODE_BACK:	
	        	// For Back the method returns false without calling super, so the activity's
	        	// default Back handling is skipped; other keys go to super.
	        	return  false;
        }
        return super.onKeyDown(keyCode, event);
    }
     
    /**
     * 获取控件对象,绑定 toolbar事件
     */ 
    void getView(){	
      progressbar=(ProgressBar)findViewById(R.id.home_progress);
       
      ImageButton title_reload = (ImageButton)findViewById(R.id.title_reload);
      // Reload discards every loaded page and starts again from page 1 through RefreshData.
      title_reload.setOnClickListener(new View.OnClickListener() {
    		
    	   @Override
    	   public void onClick(View v) {
    		    
    		RefreshData();
    		    
    			   
    	   }
       });
    	   
       Button button = (Button)findViewById(R.id.title_back);
       Button setting = (Button)findViewById(R.id.setting);
       setting.setVisibility(View.GONE);

       TextView title = (TextView)findViewById(R.id.title);
       title.setText(getString(R.string.title6));
    }
    
    void RefreshData(){
    	// Incremented first, so a bindData task still running carries the old number and its page
    	// is dropped by the handler.
    	refreshCount++;
    	// Bitmaps are released while iviews still holds the tiles; iviews is cleared afterwards.
    	releaseAllBitmap();
    	loaded_count = 0;
    	column_height = new int[column_count];
    	branchUserList.clear();
    	waterfall_items.clear();
    	iviews.clear();
    	pins.clear();
    	PageIndex    = 1;
    	// Clearing pager lets the first page of the new run set the page count again.
    	pager        = null;
        waterfall_container.removeAllViews();
        // The old column layouts were removed, so InitLayout builds fresh ones and a new height
        // handler; column_height was reset to zeros above.
        this.InitLayout();
    	new bindData().execute();
    }
    
    private ArrayList<BranchUser> getshopData(){
    	// Runs on the worker thread and fetches page PageIndex, with the page size parsed from
    	// iq_common.pageSize30.
    	return BranchUser.listShop("", PageIndex, Integer.parseInt(iq_common.pageSize30),0);
    }
     
    
    @Override
    protected void onDestroy(){
        super.onDestroy();
        releaseAllBitmap();
    }
    
    /**
     * Bound to the main looper, so the task results posted here touch views on the UI thread;
     * every message carries its case in the "state" bundle entry.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
  		@Override
  		public void handleMessage(Message msg) {
  		  boolean shopThreadStat;
  			switch (msg.getData().getInt("state")) {      
            case 1:
            	// A page fetched under an earlier refresh generation is ignored, and the progress
            	// bar stays as it is.
            	if (msg.getData().getInt("refresh") != refreshCount) break;
            	progressbar.setVisibility(View.INVISIBLE);
  				ArrayList<BranchUser> tmplist = msg.getData().getParcelableArrayList("list");
  				// An empty page ends handling with no change to the list or the columns.
  				if(tmplist.size()<1) break;
  				if (tmplist.size() >= 1) {
  					Utility.WriteLog(TAG, "state is finish");
  					// Only the first non-empty page after a reset supplies the pager; later pages
  					// do not update the page count.
  					if (pager == null && tmplist.size() > 0) {
  						pager = tmplist.get(0).pager;
  						Utility.WriteLog(TAG,"page size:"+ pager.pagecount);
  						
  					}
  					// The page is kept only while PageIndex is within pager.pagecount; with
  					// pagecount 3, page 2 is appended and a page 4 would be ignored.
  					if (pager != null && pager.pagecount >= PageIndex) {
  						for (BranchUser empl : tmplist) {
  							branchUserList.add(empl);
  						}

  						if (branchUserList.size()> 0) {    					
  							// Only the new page is laid out; tiles from earlier pages stay in
  							// place.
  							AddItemToContainer(PageIndex, page_count,tmplist);
  							isScroll = true;
  						}
  						else {
  							isScroll = false;
  							Utility.showToast(mcontext,getString(R.string.noResult));
  						}
  					}
  				}
  				break;  
              case 11:
 	        	Utility.showToast(mcontext,getString(R.string.alert_checkin_waiting)); 
            	iq_common.mSoundManager.playSound(5);
                 break;
              case 12:
          	    // Clears iq_common.shopThreadflag whatever the outcome, and alerts only when
          	    // shopThreadStat is false.
          	    iq_common.shopThreadflag = 0;
                  shopThreadStat = msg.getData().getBoolean("shopThreadStat");
                  if (!shopThreadStat){
            	     Utility.showToast(mcontext,getString(R.string.alert_checkin_error));
                 	 iq_common.mSoundManager.playSound(6);
                  }
                  break; 
           }
  		}
    };
    
    /**
     * Called from onCreate and again from RefreshData; each call registers a new scroll listener
     * and height handler and builds new column layouts.
     */
    private void InitLayout(){        
      	progressLayout=(LinearLayout) findViewById(R.id.loading);
      	waterfall_scroll = (LazyScrollView) findViewById(R.id.waterfall_scroll);
        waterfall_scroll.getView();
        waterfall_scroll.setOnScrollListener(new LazyScrollView.OnScrollListener() {
			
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
				// Fetches the next page only when a pager exists and PageIndex is below pagecount;
				// with pagecount 3 and PageIndex 2 it loads page 3, while at page 3, or before the
				// first page has arrived, it shows the data-end toast.
				if(pager!=null && PageIndex<pager.pagecount){
				    if (!isLoading){
				        isScroll = true;	                 
					    PageIndex++;
					    new bindData().execute();
				    }
				} 
				else{
					Utility.showToast(mcontext,getString(R.string.alert_dataend));
				}
			}
			
			@Override
			public void onAutoScroll() {
				Utility.WriteLog(TAG, "onAutoscrool goodssize"+ branchUserList.size());
				Rect bounds =  new Rect();
				// The visible area as a rectangle from the scroll offset and the scroll view's
				// size; each tile's hit rect is tested against it.
				Rect scrollBounds = new Rect(waterfall_scroll.getScrollX(),waterfall_scroll.getScrollY(), 
						waterfall_scroll.getScrollX()+ waterfall_scroll.getWidth(),waterfall_scroll.getScrollY() + waterfall_scroll.getHeight());
				for(int i = 0; i<branchUserList.size();i++){
					// The lookup can be null until that tile's height message has been handled,
					// because only FlowViewhandler puts tiles into iviews.
					Brand_FlowView v = iviews.get(i);
					if(v!= null){
						v.getHitRect(bounds);
						if(Rect.intersects(scrollBounds, bounds) ){
							// A visible tile is reloaded only if its bitmap is null; a tile
							// outside the area is recycled.
							if(v.bitmap == null){
								v.Reload();
							}
						}
						else{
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
        // Created on the main thread with no looper argument, so height messages are handled on
        // the UI thread.
        FlowViewhandler = new Handler(){
			@Override
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);								
			}

			@Override
			public void handleMessage(Message msg) {
                switch (msg.what){
                    case 1:
                    // The message carries the tile in obj and its height in arg2.
                    Brand_FlowView v = (Brand_FlowView)msg.obj;                    
                    int h = msg.arg2;                  
                    String f = v.getFlowTag().getFileName();
                    // Example: with totals {300, 240, 240} GetMinValue returns 1, so the tile is
                    // recorded on column 1 and that total becomes 240 + h.
                    int columnIndex = GetMinValue(column_height);
                    v.setColumnIndex(columnIndex);
                    column_height[columnIndex] += h;                    
                    pins.put(v.getId(), f);
                    // Registering the tile here is what lets onAutoScroll reload or recycle it
                    // later.
                    iviews.put(v.getId(), v);                        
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
        // Each column takes an equal share of the display width; a 720-pixel display gives 240 per
        // column.
        itemWidth = display.getWidth()/ column_count;    
        for(int i= 0; i< column_count;i++){
        	// One vertical LinearLayout per column, each itemWidth wide with 2-pixel padding and
        	// margins, added to the container in column order.
        	LinearLayout itemLayout = new LinearLayout(this);
        	LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
    		itemParam.width          = itemWidth;
    		itemParam.height         = LinearLayout.LayoutParams.WRAP_CONTENT;
    		itemLayout.setPadding(2, 2, 2, 2);
    		itemParam.setMargins(2, 2, 2, 2);
    		itemLayout.setOrientation(LinearLayout.VERTICAL);            
    		itemLayout.setLayoutParams(itemParam); 
    		waterfall_items.add(itemLayout);
    		waterfall_container.addView(itemLayout);
        }
    } 

    //添加项到容器
    private void AddItemToContainer(int pageindex, int pagecount, ArrayList<BranchUser> list)
    {
    	// The column counter starts at 0 on each call, so every page's first tile goes to column
    	// 0.
    	int j            = 0;
    	
    	for (int i = 0; i < list.size(); i++)
        {
    		if(j >= this.column_count)
			{
				j= 0;
			}
            // Row from the running index: loaded_count 0 gives row 0, 1 to 3 give row 1 and 4
            // gives row 2, since the ceiling rounds up.
            int rowindex = (int) Math.ceil((double)loaded_count / (double) column_count);          
            String imageurl = list.get(i).imageurl;
            // Every tile is sized from a fixed 120 by 160 ratio rather than from its image.
            this.AddImage(imageurl, j, rowindex, loaded_count, list.get(i), 120, 160);
            loaded_count++;
            j++;
        }
    }

    //添加图片
    private void AddImage(String filename, final int columnIndex, int rowIndex, final int id, final BranchUser empl, int height, int width)
    {        
    	Brand_FlowView item       = (Brand_FlowView) LayoutInflater.from(this).inflate(R.layout.brands_waterfallitem, null);
    	Utility.WriteLog(TAG,"h :"+ height +" w:" + width+" screenwidth:"+ this.itemWidth);
    	
    	// Multiplies before dividing in integers; with itemWidth 240 the height is 240 * 120 / 160
    	// = 180.
    	int newheight = this.itemWidth * height / width;
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(this.itemWidth, newheight);
        item.setLayoutParams(lp);

        item.setColumnIndex(columnIndex);
        item.setRowIndex(rowIndex);
        item.setId(id);
        item.setViewHandler(FlowViewhandler);
        // The tag carries the tile's id, file name, width, height and shop fields; shopname fills
        // both the name and the brief.
        FlowTag param = new FlowTag();
        param.setFlowId(id);
        param.setAssetManager(asset_manager);
        param.setFileName(filename);
        param.setItemWidth(itemWidth);
        param.setItemHight(height);
        param.setShopid(empl.shopid);
        param.setShopname(empl.shopname);
        param.setGoodsbreif(empl.shopname);
        item.setFlowTag(param);
        // The handler is set before LoadImage, and the tile reaches iviews only after its height
        // message is handled.
        item.LoadImage();    
        item.setOnClickListener(new View.OnClickListener() {		
    	   @Override
    	   public void onClick(View v) {
    		    Intent intent=new Intent(mcontext,GoodsWaterFall2.class);
    		    Utility.WriteLog(TAG,"current position is :"+0);
    		    // Always passes position 0 together with the tapped shop's id and name, which the
    		    // listener captures from empl.
    		    intent.putExtra("position", 0);
    		    intent.putExtra("shopid",empl.shopid);
    		    intent.putExtra("shopname",empl.shopname);
        		mcontext.startActivity(intent);
        		// The data cache is cleared after the next screen has been started.
        		iq_common.dataCache.clear();
    	   }
        });   
        // The tile is added to the column passed in by the round-robin counter.
        this.waterfall_items.get(columnIndex).addView(item);	
    }    
    
    //获取最低项的位置
    private int GetMinValue(int[] array)
    {
        // Returns the first index that holds the smallest value, since the test is a strict
        // less-than; {0, 0, 0} gives 0.
        int m       = 0;
        int length = array.length;
        for (int i = 0; i < length; ++i)
        {
            if (array[i] < array[m])
                m = i;
        }
        return m;
    }
    
    //---------------退出操作-------------------
	private void exitApp(){
		new AlertDialog.Builder(getParent())
		   .setTitle(R.string.downTitle)
		   .setIcon(R.drawable.logo)
		   .setMessage(R.string.downExit)
		   .setPositiveButton(R.string.downYes,
				   new DialogInterface.OnClickListener(){
			          public void onClick(DialogInterface dialog,int whichButton){  
			        	  setResult(RESULT_OK);  
	                      finish();
	                      stopService(new Intent(mcontext,myService.class  ) );
			          }
			      })
			      
		   .setNegativeButton(R.string.downNo,
		   	       new DialogInterface.OnClickListener(){
				      public void onClick(DialogInterface dialog,int whichButton){
				      }
		   }).show();
	}
	
	private void getParameters(){
		Intent intent    = this.getIntent();
	}
	
	
	private void releaseAllBitmap(){
		
		// Recycles each held tile bitmap that is not already recycled; it runs on refresh and on
		// destroy.
		for(Brand_FlowView item : iviews.values()){
			if(item.bitmap != null){
				if(!item.bitmap.isRecycled()){
					item.bitmap.recycle();
				}								
			}
			iviews.remove(item);
		}
	}
		
	private class getScanTask extends AsyncTask<String, Integer, result>{

		@Override
		protected result doInBackground(String... params){		
			try{
				res = Goods.getGoodsScan(params[0], global.getPhoneId(), params[1]);
			}catch(Exception e){
				e.printStackTrace();
			}
		    return res;
	    }

        @Override
        protected void onPostExecute(result res){
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("state", 6);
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
	
	
	
	private class bindData extends AsyncTask<Integer, Integer, ArrayList<BranchUser>>{
		 /**
		  * Captured when the task is constructed on the main thread, so the tag names the refresh
		  * generation in which the fetch began.
		  */
		 private final int refresh = refreshCount;
		 @Override
		 protected ArrayList<BranchUser> doInBackground(Integer... params) {
		    	return getshopData();
		 }

         @Override
         protected void onPostExecute(ArrayList<BranchUser> result)
         {
        	 Utility.WriteLog(TAG, "list size is :"+result.size());
        	 // Cleared before the page is posted, so a bottom event that arrives while the page is
        	 // being laid out can start the next fetch.
        	 isLoading = false;
        	 if(isScroll) progressLayout.setVisibility(View.GONE);
             Message msg = handler.obtainMessage();
             Bundle b = new Bundle();
             b.putInt("state", 1);
             // The handler compares this number with refreshCount to drop the page if a refresh
             // has happened since.
             b.putInt("refresh", refresh);
             b.putParcelableArrayList("list", result);
             msg.setData(b);
             handler.sendMessage(msg);
         }

         @Override
         protected void onPreExecute() {
        	 // Set here on the main thread, so a second bottom event sees it at once.
        	 isLoading = true;
        	 if(!isScroll){
        		 progressbar.setVisibility(View.VISIBLE);
             }
             else{
            	 progressLayout.setVisibility(View.VISIBLE);
             }
             super.onPreExecute();
         }
    }
	
	private class AddShopTask extends AsyncTask<Boolean, Integer, Integer>{
		@Override
		protected Integer doInBackground(Boolean... params){
			JSONArray updatelist = new JSONArray();
            JSONObject jsonobj   = new JSONObject();           
            try{
                jsonobj.put("targetid", shopID);
                if(params[0]){
                	jsonobj.put("action", 0);
                }else{
                	jsonobj.put("action", 1);
                }                              
                updatelist.put(jsonobj);
			}catch(JSONException e){
				e.printStackTrace();
			}                    	  
            return TbPhoneUser.AddFaveShops(global.getPhoneId(), "1", updatelist);
		}
		
		@Override
        protected void onPostExecute(Integer result){
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("state", 3);
            b.putInt("flag", result);
            msg.setData(b);
            handler.sendMessage(msg);
        }
		
		@Override
        protected void onPreExecute(){
         	progressbar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
    }

}

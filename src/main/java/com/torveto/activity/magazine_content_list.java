/*
 * Shows the pages of one magazine in a horizontally swiping gallery, and lets a swipe past either
 * end move to the next or previous magazine. The magazine id, its title, its one-based position
 * among all magazines and the magazine count come from the launching intent. loadData fetches
 * content pages for projectId in the background and hands them to the main-thread handler, which
 * appends them to listCache and feeds the adapter. MySimpleGesture decides on each drag whether to
 * fetch another content page or, through loadMagazineData, switch magazines, after which
 * refreshData reloads from page one. The isLoading and isLoadingNextMagazine flags keep a second
 * load of each kind from starting while one runs.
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
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torveto.Listener.AutoLoadListener;
import com.torveto.R;
import com.torveto.adapter.magazine_content_Adapter;
import com.torveto.entity.Pager;
import com.torveto.entity.magazine;
import com.torveto.util.Utility;
import com.torveto.util.iq_common;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class magazine_content_list extends Activity
{
	magazine_content_Adapter adapter;
	Gallery gallery;
	Button leftbtn;
	Button rightbtn;
	Button titleback;
	TextView title_text;
	ImageButton refreshbtn;
	ProgressDialog m_pDialog;
	
	iq_common ic = new iq_common();
	/**
	 * Identifier sent with each page-count report in onEventStart and onStop.
	 */
	private String ids = ic.getIDS();
	Context mcontext;
	String TAG = "magazine_content_list";
	/**
	 * One-based position of the selected gallery item, kept as position plus one by the selection
	 * listener; onScroll compares it with the loaded count and the total result count.
	 */
	private int lastItem = 1;
	// 当前页的页号
	int pageIndex = 1;
	/**
	 * Paging info of the latest content load, taken from its first item; null until a load returns
	 * items, and again after refreshData.
	 */
	Pager pager = null;
	/**
	 * Set once a load is started by a swipe, and loads started while it is set show no progress
	 * dialog; nothing in this class sets it back to false, so later refreshes skip the dialog too.
	 */
	boolean isScroll = false;
	boolean isLoading = false;
	/**
	 * Whether the left and right buttons are shown; a single tap toggles it.
	 */
	boolean btnisShow = false;
	/**
	 * Zero-based index of the selected item; the right button stays hidden while it is 0.
	 */
	int currentIndex = 0;
	ArrayList<magazine> listCache = new ArrayList<magazine>();
	private static String currentPage = "9";
	String projectId="";
	String projectTitle="";
	/**
	 * One-based position of the current magazine in the full magazine list, used as the page
	 * number of one-item head-list requests; swipes keep it between 1 and magazineResultCount.
	 */
	int magazinePageIndex=0;
	int magazineResultCount=0;
	/**
	 * True while a loadMagazineData task runs, so the many scroll events of one drag start only
	 * one magazine switch.
	 */
	boolean isLoadingNextMagazine=false;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mcontext=this;
		setContentView(R.layout.magazine_content_list);
		getView();
		onEventStart();
	}
	
	private void onEventStart(){
		Map<String, String> attributes = new HashMap<String, String>();
		// projectTitle already holds the intent value here, because onCreate runs getView before
		// this method.
		attributes.put("projectname", projectTitle);
		MobclickAgent.onKVEventBegin(this, iq_common.eventMagzine, attributes,
				"oncreate");
		// The "1" report marks this screen's start and onStop sends "2"; both pass
		// iq_common.prePage as the screen shown before.
		ic.countPage(mcontext, currentPage, iq_common.prePage, projectTitle,
				"1", ids);
	}
	
	@Override
	protected void onStop() {		
		MobclickAgent.onKVEventEnd(this,  iq_common.eventMagzine, "onend");
		ic.countPage(mcontext, currentPage, iq_common.prePage, projectTitle,
				"2", ids);
		// Updated only after the "2" report so that report still names the earlier screen, while
		// the next screen's start report names this one.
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
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{ 
		    // Back closes this screen directly and returns false without calling the default
		    // handler.
		    this.finish();
		    return false; 
		} 
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onDestroy() {
		try{
		// Bitmaps are held in iq_common statics, so they are freed here; a failure is only logged
		// so that super.onDestroy still runs.
		iq_common.freeAllBitmap();}
		catch(Exception ex)
		{
			Utility.WriteLog(TAG, "error:"+ex.toString() );
		}
		super.onDestroy();
	}

	// 初始化控件和对象
	void getView()
	{   
		// Runs first so projectId is set before bindData at the end; when it calls finish, the
		// rest of this setup still runs.
		getParameters();
		leftbtn = (Button) findViewById(R.id.leftbtn);
		rightbtn = (Button) findViewById(R.id.rightbtn);
		
		// The buttons start out visible, which is why btnisShow is set to true below.
		Animation operatingAnim = AnimationUtils.loadAnimation(mcontext, R.anim.in);
		leftbtn.setVisibility(View.VISIBLE);
		leftbtn.startAnimation(operatingAnim);						
		if(currentIndex!=0){
			rightbtn.setVisibility(View.VISIBLE);
			rightbtn.startAnimation(operatingAnim);						
		}
		btnisShow=true;
		leftbtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		gallery = (Gallery) findViewById(R.id.gallery);
		final GestureDetector mSimpleGesture=new GestureDetector(this,new MySimpleGesture());
		 // Every touch goes to the gesture detector, whose onScroll drives paging and magazine
		 // switching; when the detector reports a touch as handled, the gallery's own handling of
		 // it is skipped.
		 gallery.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mSimpleGesture.onTouchEvent(event);
			}
		});
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				//释放图片
				iq_common.releaseBitmap(gallery.getFirstVisiblePosition(), gallery.getLastVisiblePosition(), adapter.getCount());				
				final magazine item = listCache.get(arg2);
				currentIndex=arg2;
				// Example: selecting position 0 gives lastItem 1, which onScroll treats as the
				// start of the magazine.
				lastItem=arg2+1;
				Utility.WriteLog(TAG, "current:"+lastItem);
				if (item != null)
				{
					if(arg2==0&&btnisShow){
						rightbtn.setVisibility(View.INVISIBLE);
					}else if(arg2!=0&&btnisShow){
						rightbtn.setVisibility(View.VISIBLE);
					}
					// The listener is replaced on every selection so it captures this item, whose
					// taobaoid is sent to WebViewActivity.
					rightbtn.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							Utility.WriteLog(TAG,"item:"+item.projectname);
							Intent intent = new Intent(mcontext,
									WebViewActivity.class);
							intent.putExtra("ismagazine", true);
							intent.putExtra("taobaoid", item.taobaoid);
							intent.putExtra("title", projectTitle);
							intent.putExtra("projectname", projectTitle);
							mcontext.startActivity(intent);
						}
					});

				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}});
		bindData();
	}

	// 绑定列表
	void bindData()
	{
		new loadData().execute();
	}

	// 刷新数据
	void refreshData()
	{
		// Resets paging to page one and drops the adapter and cached bitmaps, so the next result
		// builds a new adapter with the new magazine's result count; the gallery stays hidden
		// until the handler gets that result.
		pageIndex = 1;
		lastItem=1;
		listCache.clear();
		pager = null;
		gallery.setVisibility(View.GONE);
		if(adapter!=null){
			adapter.ViewClear();
			adapter.clear();
		}
		adapter=null;
		iq_common.freeAllBitmap();
		bindData();
	}


	
	private Handler handler = new Handler(Looper.getMainLooper()){

		@Override
		public void handleMessage(Message msg) {
			// Each message carries a state code in its Bundle: 1 is a content page, 2 a network
			// error and 13 a one-item magazine head list.
			int state = msg.getData().getInt("state");
			switch (state){
			case 1:
				gallery.setVisibility(View.VISIBLE);
				ArrayList<magazine> tmplist=msg.getData().getParcelableArrayList("resultset");
				if(tmplist!=null&&tmplist.size()>0){
					// Each load replaces pager with the newest page's info; the adapter is created
					// once with the total result count, and later pages only notify it, since
					// listCache is the list it was given.
					pager=tmplist.get(0).pager;
					for (magazine empl : tmplist)
					{
						listCache.add(empl);			
					}
					tmplist.clear();
					if(adapter==null){
						adapter=new magazine_content_Adapter((Activity)mcontext,listCache,pager.resultscount);
						gallery.setAdapter(adapter);
					}else{
						adapter.notifyDataSetChanged();
					}					
				}				
				break;
			case 2:
				Toast.makeText(getApplicationContext(), getString(R.string.alert_NetWorkErr), Toast.LENGTH_LONG).show();			
				break;	
			case 13:
				ArrayList<magazine> tmplist0=msg.getData().getParcelableArrayList("resultset");
				if(tmplist0!=null&&tmplist0.size()>0){
					// On success the screen switches to the fetched magazine and reloads its
					// content from page one; a null or empty result shows a network error and
					// keeps the current content.
					projectId=tmplist0.get(0).projectid;
					projectTitle=tmplist0.get(0).projectname;
					refreshData();
				}else{
					Toast.makeText(getApplicationContext(), getString(R.string.alert_NetWorkErr), Toast.LENGTH_LONG).show();	
				}
				// Cleared in both cases so a later swipe can try again.
				isLoadingNextMagazine=false;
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
		}
	}

	// 获取数据
	class loadData extends AsyncTask<Boolean, Integer, ArrayList<magazine>>
	{
		@Override
		protected ArrayList<magazine> doInBackground(Boolean... params)
		{
			// pageIndex and projectId are read when the task runs, after any increment made by the
			// caller.
			return magazine.GetMagazineContentList(pageIndex, projectId);	
		}

		@Override
		protected void onPostExecute(ArrayList<magazine> result)
		{
			isLoading=false;
			// A load started by a swipe showed no dialog, so there is none to dismiss.
			if(!isScroll){
				m_pDialog.dismiss();	
			}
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
			isLoading=true;
			if(!isScroll){
				showProcessBar(mcontext,getString(R.string.alert_loading));
			}
			super.onPreExecute();
		}
	}

	class loadMagazineData extends AsyncTask<Boolean, Integer, ArrayList<magazine>>
	{
		@Override
		protected ArrayList<magazine> doInBackground(Boolean... params)
		{
			// A page size of 1 makes the page number the magazine's one-based position, e.g.
			// magazinePageIndex 5 returns only the fifth magazine.
			return magazine.GetMagazineHeadList(magazinePageIndex, 1);	
		}

		@Override
		protected void onPostExecute(ArrayList<magazine> result)
		{			
			Message msg=handler.obtainMessage();
			Bundle b=new Bundle();
			b.putInt("state", 13);
			b.putParcelableArrayList("resultset", result);
			msg.setData(b);
			handler.sendMessage(msg);
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute()
		{
			isLoadingNextMagazine=true;
			super.onPreExecute();
		}
	}
	/**
	 * m_pDialog is replaced on each call, and loadData's onPostExecute dismisses the one shown
	 * last.
	 */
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
			Toast.makeText(mcontext, getString(R.string.alert_loading), 500).show();
			// 页号自增
			pageIndex++;
			bindData();
		}
	};
	
	public class MySimpleGesture extends GestureDetector.SimpleOnGestureListener{	                       
		@Override  
		public boolean onSingleTapUp(MotionEvent e) {              
			// Shows or hides both buttons with the in and out animations; the right button is left
			// untouched while the first item is selected.
			if(!btnisShow){
				Animation operatingAnim = AnimationUtils.loadAnimation(mcontext, R.anim.in);
				leftbtn.setVisibility(View.VISIBLE);
				leftbtn.startAnimation(operatingAnim);						
				if(currentIndex!=0){
					rightbtn.setVisibility(View.VISIBLE);
					rightbtn.startAnimation(operatingAnim);						
				}
				btnisShow=true;
			}else{
				Animation operatingAnim = AnimationUtils.loadAnimation(mcontext, R.anim.out);
				leftbtn.startAnimation(operatingAnim);						
				leftbtn.setVisibility(View.INVISIBLE);
				if(currentIndex!=0){
					rightbtn.startAnimation(operatingAnim);						
					rightbtn.setVisibility(View.INVISIBLE);	
				}
				btnisShow=false;
			}
			return super.onSingleTapUp(e);  
		}   
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Called for every move event of a drag, so each branch is guarded against starting a
			// second load; distanceX is the previous X minus the current X, so it is positive when
			// the finger moves left, toward later items.
			Utility.WriteLog(TAG, "onScroll ok"+distanceX+","+distanceY);
			if(!isLoading){
				// Fetches the next content page when more pages remain and the selection is within
				// the last two loaded items, e.g. with 10 items loaded, lastItem 9 or 10 triggers
				// it.
				if(pager!=null&&pageIndex<pager.pagecount&&lastItem>(listCache.size()-2))
				{					
					pageIndex++;
					isScroll=true;
					bindData();
				}else if(pager!=null&&lastItem==pager.resultscount&&distanceX>0)
				{
						if(magazinePageIndex<magazineResultCount&&!isLoadingNextMagazine)
						{
							magazinePageIndex++;
							new loadMagazineData().execute();
							Utility.WriteLog(TAG, "loadnext ma:"+magazinePageIndex);
						}
				}else if(lastItem==1&&distanceX<0&&magazinePageIndex>1&&!isLoadingNextMagazine){
						magazinePageIndex--;						
						new loadMagazineData().execute();
						Utility.WriteLog(TAG, "loadpre ma:"+magazinePageIndex);
				}
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}
	// 获取上一个activity 此处若无参数则直接finish
	private void getParameters(){
		 // Reads the extras that magazine_list sends; pageindex and resultcount default to 0, and
		 // with those values neither magazine-switching branch in onScroll can fire.
		 Intent from=getIntent();
		 projectId=from.getStringExtra("projectid");
		 projectTitle=from.getStringExtra("projecttitle");
		 magazinePageIndex=from.getIntExtra("pageindex", 0);
		 magazineResultCount=from.getIntExtra("resultcount", 0);
		 if(projectId==null||projectId.length()==0){
			 finish();
		 }
	 }
}

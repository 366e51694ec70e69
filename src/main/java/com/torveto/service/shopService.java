/*
 * Background Android service that finds which shop branch the user is in from nearby Wi-Fi signals
 * and polls for push messages. Work loops run on a shared thread pool and hand their results to a
 * main-looper Handler as Bundles keyed by a "state" code; the Handler broadcasts the first matched
 * shop, stamps remind times and raises notifications. The volatile flags are the only stop signal:
 * a broadcast toggles shopThreadFlag to start or stop Wi-Fi scanning, and onDestroy clears both
 * flags. onCreate must run first, because the loops use the Wi-Fi manager, scanner and Global
 * object it sets up. A low-battery broadcast lengthens the polling intervals.
 */
package com.torveto.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.torveto.R;
import com.torveto.activity.user_message;
import com.torveto.db.DBPushMsg;
import com.torveto.db.DBShops;
import com.torveto.db.DBShopsHistory;
import com.torveto.entity.Shops;
import com.torveto.entity.ShopsHistory;
import com.torveto.entity.ShopsJson;
import com.torveto.entity.pushmsg;
import com.torveto.location.Wifi;
import com.torveto.location.WifiInfoManager;
import com.torveto.location.wmsearch;
import com.torveto.main.IQksActivity;
import com.torveto.util.Global;
import com.torveto.util.ThreadPoolFactory;
import com.torveto.util.Utility;
import com.torveto.util.iq_common;
import com.torveto.util.iqsecurt;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * @desc 后台检查wifi服务。自动检索当前的WIFI信号，匹配数据，判断用户是否在某分店范围内。
 * 包含的组件：wifi扫描器/提醒服务等，及数据库的操作。
 */
public class shopService extends Service {
	
	String TAG="shopService";
	NotificationManager nm;
	WifiManager wm ;
	Wifi[] wifilist;
	wmsearch wms;
	Global global;	
	WifiInfoManager  wifiinfomanager;
	ArrayList<Shops> history=new ArrayList<Shops>();
	int notification_id=19172439;
	/**
	 * Volatile so pool threads see the change made on the main thread; the push and shop-refresh
	 * loops test it once per pass.
	 */
	public volatile boolean keepUpdatedFlag=true;//keep shops updated=true;
	/**
	 * Tested once per pass by the scan and history loops; set by shopThreadRunDataReceiver and
	 * cleared in onDestroy.
	 */
	public volatile boolean shopThreadFlag=true;//shopthread running flag
	/**
	 * Intervals in milliseconds, e.g. 5*60*1000 = 300000 ms; loops read the current value at each
	 * sleep, so a change from mBatInfoReceiver applies from the next pass.
	 */
	int UpdateThreadTimeSplit=5*60*1000;//更新店铺数据线程间隔
	int SearchThreadTimeSplit=3000;//扫描前端信号线程间隔
	int SearchStateThreadTimeSplit=2000;
	int signThreadTimeSplit=2*60*1000;
	int cleanThreadTimeSplit=10*60*1000;
	
	@Override
	public void onCreate()
	{
		// Cast assumes the manifest declares Global as the application class; getPhoneId() on it
		// feeds both remote lookups.
		global = (Global) getApplication();
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); 
		wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);		
		wifiinfomanager=new WifiInfoManager(this);
		wms=new wmsearch(this);
		super.onCreate();
	}
	
	   @Override
	    public void onDestroy() {	    		    	
	    	// Clearing the flags lets each running loop finish its current pass and sleep, then
	    	// exit its while test.
	    	this.keepUpdatedFlag=false;
	    	this.shopThreadFlag=false;
	    	// Unregistering throws if a receiver was never registered, e.g. when onStart did not
	    	// run, so the error is only logged.
	    	try{
	    		unregisterReceiver(mBatInfoReceiver);
	    		unregisterReceiver(shopThreadReceiver);
	    		Utility.WriteLog(TAG,"shosservice is stop");
	    	}
	    	catch(Exception ex)
	    	{
	    		Utility.WriteLog(TAG, "stop shopservice is error");
	    	}
	    	
	        super.onDestroy();
	    }
	    
	    @Override
	    public void onStart(Intent intent, int startId) {
	    	
	    	// A fresh receiver is built and registered on every onStart; the field keeps the
	    	// latest one for onDestroy.
	    	shopThreadReceiver=new shopThreadRunDataReceiver();
	    	IntentFilter filter=new IntentFilter();
	    	filter.addAction(iq_common.BroastServiceNameShopsThreadRun);
			if (!shopThreadReceiver.isOrderedBroadcast()) {
				registerReceiver(shopThreadReceiver, filter);// 接收店铺扫描线程的开关命令
			}
	    	
    		// Registers the battery-low receiver that stretches the loop intervals.
    		regReceiver();//注册receiever
    		// Each onStart submits another push loop, which keeps running while keepUpdatedFlag is true.
    		KeepPushMsgUpdatedThread();
            super.onStart(intent, startId);
	    }

	    shopThreadRunDataReceiver shopThreadReceiver;
	    		
		private class shopThreadRunDataReceiver extends BroadcastReceiver {

			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing extra defaults to true, so a bare broadcast on this action starts
				// scanning.
				boolean flag=intent.getBooleanExtra("shopThreadFlag", true);
				shopThreadFlag=flag;
				if(flag)
				{
					Utility.WriteLog(TAG, "shopThread start");
					// Each true broadcast submits one more scan loop, so repeated starts run
					// several loops side by side until the flag goes false.
					runSerachThread();
				}
				else
				{
					shopThreadFlag=flag;
				}				
			}			
		}	
		
	public void runSerachThread()
	{	
		try{
			// Waits in 100 ms steps until the flag is true; when called from onReceive the flag
			// was just set true, so it passes at once.
			while(!shopThreadFlag)
			{
				Thread.sleep(100);
			}
			SearchWifiUpdatedThread();
		}
		catch(Exception ex)
		{
			Utility.WriteLog(TAG, ex.toString());
		}
	}
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes this a started-only service that clients cannot bind to.
		return null;
	}
	//命令执行操作
	   private final Handler handler = new Handler(Looper.getMainLooper()) 
	   {
		   @Override
		   public void handleMessage(Message msg){ 
			   int state=msg.getData().getInt("state");//获取状态码
			   if(state==1)
			   {
				   // Scan loops send a null list when nothing matched; the null and size checks
				   // skip those passes, and only the first shop is broadcast.
				   ArrayList<Shops> res=msg.getData().getParcelableArrayList("wifistate");
				   if(res!=null && res.size()>0)
				   {
					   sendBroad(res.get(0));
				   }
			   }
			   if(state==2)
			   {
				   ArrayList<ShopsHistory> res=msg.getData().getParcelableArrayList("wifistate");					
					if(res!=null && res.size()>0)
					{
						remindUser(res);
					}
			   }
			   
			   if(state==4)//pushmsg
			   {
					// Only the first pushed message is shown; its text serves as both ticker and
					// body, and its pushid becomes the notification id.
					ArrayList<pushmsg> res=msg.getData().getParcelableArrayList("list");
					Utility.WriteLog(TAG, "list is receive"+(res==null?0:res.size()));
					if(res!=null && res.size()>0)
					{
						String pushid=res.get(0).pushid;
						String pushmsg=res.get(0).msg;
						
						showNotificationPushmsg(pushmsg,getString(R.string.alert_newmsg),pushmsg,pushid);
					}
					
			   }
		   }
	   }; 
	    
	   void openWifi()//如果启动没有开启，自动打开
	   {
	       if(!wm.isWifiEnabled() ) { 
			    Utility.WriteLog(TAG, "try set wifi open");
			    // Wi-Fi is switched on only while the "autoremind" preference is true, which it is
			    // by default.
			    SharedPreferences settings = this.getSharedPreferences(iq_common.BroastServiceName, Activity.MODE_PRIVATE);
			    boolean flag=settings.getBoolean("autoremind", true);
	        	if(flag){
	        		wm.setWifiEnabled(true);
	        		}
	         } 
	   }
	   
	   void closeWifi()
	   {
	       if(wm.isWifiEnabled() ) { 
	    	    
	        		wm.setWifiEnabled(false);
	        		
	         } 
	   }
	   
	   ArrayList<ShopsHistory> getHistoryMacth()//自动检查当前wifi信号，自动匹配
	   {
			DBShopsHistory dbshops=new DBShopsHistory(this);
			ArrayList<ShopsHistory> shoplist=dbshops.getMatchList();
			return shoplist;
	   }
	
	 //获取wifi信息列表，默认获取多个信号配对
	    ArrayList<Shops> getdata(){
	    	ArrayList<Shops> shopslist=null;
	    	try
	    	{
	    	//check wifi open
		       if(!wm.isWifiEnabled()){
		    	   openWifi();
		       }
		   	String MAC = "";//更改为多个拼接
		   	int dbm=0;	  
		    
		    // Returns null on any exception, on an empty scan or when the server finds no shop; a
		    // null scan array throws here and is caught below.
		    wifilist = wms.getList(80);		    
		    if(wifilist.length>0){
		    	iqsecurt is=new iqsecurt();
		    	// Only the first three entries with a non-null BSSID count; e.g. readings of -50,
		    	// -60 and -70 dBm give dbm = -180 and MAC = the three BSSIDs joined, then
		    	// encrypted.
		    	int counts=0;//只取前3个信号
		    	for (int i = 0; i < wifilist.length; i++) 
		    	{		
		    		if(wifilist[i].getBssid()!=null)
		    		{
		    			MAC += wifilist[i].getBssid();
		    			dbm+=wifilist[i].getdBm();
		    			counts+=1;
		    			if(counts==3)
		    			{
		    				break;
		    			}
		    		}	
		    	}
		    	MAC=is.getEncryptData(MAC);
		    	
		    	// The list is new and empty, so the remote lookup below runs on every call rather
		    	// than any local lookup.
		    	shopslist=new ArrayList<Shops>();
		    	
		    	if(shopslist==null || shopslist.size()==0)
		    	{
			    	SharedPreferences settings = this.getSharedPreferences(iq_common.BroastServiceName, Activity.MODE_PRIVATE);
			    	// Missing coordinates are sent as "0".
			    	String slat=settings.getString("lat", "0");
			    	String slong=settings.getString("long", "0");
		    		shopslist=ShopsJson.getShopsList(MAC, dbm+"",global.getPhoneId(),slat,slong,iq_common.shopid);
		    		if(shopslist!=null && shopslist.size()>0)
		    		{
		    			DBShops dbshops=new DBShops(this);
		    			for(Shops shops:shopslist)
		    			{
		    				// Server matches are marked flag 1 before being written to DBShops,
		    				// the same marker getshopslist uses for rows to keep.
		    				shops.flag=1;
		    				dbshops.updateData(shops);
		    			}
		    			dbshops.close();
		    		}
		    	}
		    	
		    	Utility.WriteLog(TAG,"have this:"+MAC+","+dbm);

		    	if(shopslist!=null && shopslist.size()>0)
		    	{
		    		
		    		Utility.WriteLog(TAG,"have this shoplist size is ="+shopslist.size()+"-"+shopslist.get(0).BranchName+"-"+shopslist.get(0).SSID+","+shopslist.get(0).DBM);
		    		return shopslist;
		    	}
		    	else
		    	{
		    		Utility.WriteLog(TAG,"not match this finger");
		    		return null;
		    	}
		    }
	    	} catch (Exception ex) {
    		Utility.WriteLog(TAG,"scan error:"+ex.toString());
    	}
	    return null;
	    }
	    
	    //从本地库查找匹配信号的店铺
	    private ArrayList<Shops> haveThisWifi(String mac,int dbm){

	    	DBShops dbshops=new DBShops(this);
	    	ArrayList<Shops> shoplist=dbshops.getList(mac, dbm);
	    	return shoplist;
	    }
	    
	    //更新店铺历史记录信息
	    private void UpdateShopHistory(ArrayList<Shops> shopslist)
	    {
	    	DBShopsHistory dbshopshistory=new DBShopsHistory(this);   	
	    	if(dbshopshistory!=null)
	    	{
	    		try
	    		{
	    			for (Shops shop:shopslist) 
		    			{
			    			Date date = new Date();				
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss");
								String datestr = sdf.format(date);
			    			if(dbshopshistory.exist(shop.MAC, shop.DBM, shop.BranchID))
							{//更新结束时间
			    				Utility.WriteLog(TAG, datestr+"have rec update endtime:"+shop.BranchName+shop.DBM+shop.SSID);				
			    				
			    				// Retries every 10 ms until the database reports success, so the
			    				// calling thread stays here while writes keep failing.
			    				while(!dbshopshistory.updateEndTime(datestr,shop.BranchID,shop.MAC,shop.DBM))
								{
			    					Thread.sleep(10);
								}				
							}
							else
							{//新增同店铺记录
								ShopsHistory shopshistory=new ShopsHistory();
								shopshistory.BranchID=shop.BranchID;
								shopshistory.BranchName=shop.BranchName;
								shopshistory.DBM=shop.DBM;
								shopshistory.EndTime=datestr;
								shopshistory.StartTime=datestr;
								shopshistory.RemindTime="";
								shopshistory.MAC=shop.MAC;
								shopshistory.SSID="";
								shopshistory.UserID=shop.UserID;
								shopshistory.flag=0;														
								while(!dbshopshistory.updateData(shopshistory))
								{
									Thread.sleep(10);
								}
								Utility.WriteLog(TAG, datestr+"add rec  history:"+shop.BranchName+shop.DBM+shop.SSID);								
							}
	    					
		    			}			
	    		}
	    		catch (Exception ex) 
	    		{
	    			// A null list or an interrupted retry lands here; the finally block still
	    			// closes the database.
	    			Utility.WriteLog(TAG, "update shop history error"+ex.toString());
	    		}
	    		finally
	    		{
	    			dbshopshistory.close();
	    		}
	    	
	    	}
	    }
	    
 
	    
	    /**
	     * Posts state 1 with the latest getdata() result every SearchThreadTimeSplit ms, even when
	     * the result is null; getdata catches its own errors, so only an interrupted sleep reaches
	     * the catch.
	     */
	    private void SearchWifiUpdatedThread()
	    {
	 	       ThreadPoolFactory.getInstance().execute(new Runnable() {
	 				
	 				@Override
	 				public void run() {
	 					while(shopThreadFlag)
	 					{
		 					try {		 						
		 						
		 						ArrayList<Shops> shopslist=getdata();
		 						Message msg = handler.obtainMessage();
		 						Bundle b = new Bundle();
		 						b.putInt("state", 1);//扫描匹配结果
		 						b.putParcelableArrayList("wifistate", shopslist);
		 						msg.setData(b);
		 						handler.sendMessage(msg);		 						
		 						Thread.sleep(SearchThreadTimeSplit);
		 					} catch (InterruptedException e) {
		 						Utility.WriteLog(TAG, "SearchWifiUpdatedThread error"+e.toString());
		 						e.printStackTrace();
		 					}
	 					}
	 					Utility.WriteLog(TAG, "SearchWifiUpdatedThread stoped");
	 				}
	 			});
	    	
	    }
	    
	    /**
	     * Same loop shape as the scan loop, but posts history matches as state 2 every
	     * SearchStateThreadTimeSplit ms, the one interval the battery receiver leaves alone.
	     */
	    private void SearchWifiSateThread()
	    {
	       ThreadPoolFactory.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					while(shopThreadFlag)
					{
	 					try {

	 						ArrayList<ShopsHistory> shopslist=getHistoryMacth();
	 						Message msg = handler.obtainMessage();
	 						Bundle b = new Bundle();
	 						b.putInt("state", 2);//历史匹配结果
	 						b.putParcelableArrayList("wifistate", shopslist);
	 						msg.setData(b);
	 						handler.sendMessage(msg);
	 						
	 						Utility.WriteLog(TAG, "SearchWifiSateThread running");
	 						Thread.sleep(SearchStateThreadTimeSplit);
	 					} catch (InterruptedException e) {
	 						Utility.WriteLog(TAG, "SearchWifiSateThread error"+e.toString());
	 						e.printStackTrace();
	 					}
					}
					Utility.WriteLog(TAG, "SearchWifiSateThread stop");
				}
			});
	    }
	    
	    /**
	     * Refreshes page 1 of ten shops per pass; it catches any Exception, so one failed refresh
	     * does not end the loop.
	     */
	    private void KeepShopsUpdatedThread()
	    {
	      //每隔5分钟尝试更新shops
	       ThreadPoolFactory.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					
					while(keepUpdatedFlag)
					{
	 					try {
	 						ArrayList<Shops> shopslist=getshopslist("10","1");
	 						Message msg = handler.obtainMessage();
	 						Bundle b = new Bundle();
	 						b.putInt("state", 3);
	 						b.putParcelableArrayList("shoplist", shopslist);
	 						msg.setData(b);
	 						handler.sendMessage(msg);
	 						Utility.WriteLog(TAG, "keepshopsupdatedthread running");
	 						Thread.sleep(UpdateThreadTimeSplit);
	 					} catch (Exception e) {
	 						Utility.WriteLog(TAG, "keepshoupdatethread error:"+e.toString());
	 						e.printStackTrace();
	 					}
					}
				}
			});
	    }
	    

	    
	    //获取店铺列表并同步到本地库
	    public ArrayList<Shops> getshopslist(String pagesize,String pagenumber)
	    {
	    	DBShops dbshops=new DBShops(this);
	    	String date=dbshops.getLastDate();
	    	dbshops.close();

			SharedPreferences settings = getSharedPreferences(iq_common.BroastServiceName, Activity.MODE_PRIVATE);
			String cityid=settings.getString("cityid", "440100");		
	    	// pagesize and pagenumber must be numeric strings, or parseInt throws
	    	// NumberFormatException to the caller.
	    	ArrayList<Shops> shopslist=Shops.getShopsList(cityid, date,Integer.parseInt(pagesize),Integer.parseInt(pagenumber));
	    	if(shopslist!=null)
	    	{
	    		for(Shops shops:shopslist)
	    		{
	    			if(shops.flag==1)
	    			{
	    				dbshops.updateData(shops);
	    			}
	    			else   
	    			{
	    				//remove stale data
	    				dbshops.updateData_del(shops);
	    			}
	    		}
	    		return shopslist;
	    	}
	    	return shopslist;
	    }
	    
	    /**
	     * True when the history table holds no reminded row for this branch.
	     */
	    private boolean isBranchNeverRemind(String branchID) //判断该店铺是否从未提醒过
	    {
	    	DBShopsHistory dbshopshistory=new DBShopsHistory(this);
	    	ArrayList<ShopsHistory> shoplist=dbshopshistory.getWasRemindList(branchID);
	    	dbshopshistory.close();
	    	boolean iswasremind=false;
	    	if(shoplist!=null && shoplist.size()>0)
	    	{
	    		iswasremind=true;
	    	}
	    	return !iswasremind;
	    }
	    
	    /**
	     * Only the first entry's branch is stamped; the Handler calls this only with a non-empty
	     * list, so get(0) does not fail there.
	     */
	    private void remindUser(ArrayList<ShopsHistory> shoplist)
	    {    	
	    	//提醒用户，更新提醒时间
	    	SharedPreferences settings = getSharedPreferences(iq_common.BroastServiceName, Activity.MODE_PRIVATE);
	    	boolean flag=settings.getBoolean("autoremind", true);
	    	if(flag)
	    	{
		    	if(!isBranchNeverRemind(shoplist.get(0).BranchID))
		    	{
		    	}
	    	}
	    	DBShopsHistory dbshopshistory=new DBShopsHistory(this);
	    	
			Date date = new Date();				
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			String datestr = sdf.format(date);
					    		   			
			// Stamps the current time as the remind time for that branch.
			dbshopshistory.updateRemindTime(datestr,shoplist.get(0).BranchID);					
			dbshopshistory.close();
	    	
	    }
	    
	    /**
	     * The numeric BranchID doubles as PendingIntent request code and notification id, so each
	     * branch has its own notification and a later one for the same branch replaces it; a
	     * non-numeric id throws NumberFormatException.
	     */
	    public  void showNotification(int icon ,String tickertext,String title,String content,String  BranchID, String BranchName)
	    {
	    	Utility.WriteLog(TAG, tickertext);
	    	Intent m_Intent = new Intent(shopService.this, IQksActivity.class); 
	  	  
	    	Notification notification=new Notification(icon,  
	    	  tickertext,   
	    	  System.currentTimeMillis());
	    	notification.defaults=Notification.DEFAULT_ALL;

	    	Bundle bundle = new Bundle();
	    	bundle.putString("BranchID", BranchID);
	    	bundle.putString("BranchName", BranchName);
	            // CLEAR_TOP reuses an IQksActivity already on the back stack and clears what sits
	            // above it, so the branch extras reach that instance.
	            m_Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	  	  
	            m_Intent.putExtras(bundle);
	  	  
	    	 // Auto-cancel removes the notification once the user taps it.
	    	 notification.flags=Notification.FLAG_AUTO_CANCEL;   
	    	 PendingIntent pt=PendingIntent.getActivity(shopService.this, Integer.parseInt(BranchID), m_Intent, 0);
	    	notification.setLatestEventInfo(shopService.this, title, content, pt);   
	    	nm.notify(Integer.parseInt(BranchID),notification);
	    }
	

	    //注册receiever
		private void regReceiver()   	 
		{    		
			// Registered dynamically, so it is active only between onStart and onDestroy.
			registerReceiver(mBatInfoReceiver,new IntentFilter(Intent.ACTION_BATTERY_LOW));    		
		}

		//电量低时放慢各线程的轮询
		private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context arg0, Intent intent) {
		        String action = intent.getAction();

		        if (Intent.ACTION_BATTERY_LOW.equals(action)) {		        	
		        	// Each low-battery broadcast multiplies again: refresh goes 300000 to 600000
		        	// ms, scanning 3000 to 15000 ms, the sign interval 120000 to 240000 ms.
		        	UpdateThreadTimeSplit=UpdateThreadTimeSplit*2;
		        	SearchThreadTimeSplit=SearchThreadTimeSplit*5;
		        	signThreadTimeSplit=signThreadTimeSplit*2;		        	
		        } 
		    }
		};
		
		private void sendBroad(Shops empl)
		{
	  	    // The "state" extra here is 2, which is separate from the Handler's state codes;
	  	    // listeners on BroastServiceNameShops get the branch name, id, iflag and integral of
	  	    // the shop.
	  	    Intent intent = new Intent();  
	        intent.setAction(iq_common.BroastServiceNameShops);       
	        intent.putExtra("state", 2);
	        intent.putExtra("branchname", empl.BranchName);	
	        intent.putExtra("branchid", empl.BranchID);
	        intent.putExtra("iflag", empl.iflag);
	        intent.putExtra("integral", empl.integral);
	        sendBroadcast(intent);
		}
		
		//pushmsg
		private void KeepPushMsgUpdatedThread()
	    {
	      //每隔5分钟尝试更新推送消息
	       ThreadPoolFactory.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					Utility.WriteLog(TAG, "try start keeppushupdatedthread");
					while(keepUpdatedFlag)
					{
	 					try {
	 						ArrayList<pushmsg> list=getPushMsglist();
	 						Message msg = handler.obtainMessage();
	 						Bundle b = new Bundle();
	 						b.putInt("state", 4);
	 						b.putParcelableArrayList("list", list);
	 						msg.setData(b);
	 						handler.sendMessage(msg);
	 						Utility.WriteLog(TAG, "keeppushupdatedthread running");
	 						Thread.sleep(UpdateThreadTimeSplit);
	 					} catch (Exception e) {
	 						Utility.WriteLog(TAG, "keepshoupdatethread error:"+e.toString());
	 						e.printStackTrace();
	 					}
					}
				}
			});
	    }
		
		public void showNotificationPushmsg(String tickertext,String title,String content,String  pushid)
	    {
	    	Utility.WriteLog(TAG, tickertext);
	    	// A tap opens the message screen; unlike showNotification, no extras are attached.
	    	Intent m_Intent = new Intent(this, user_message.class); 
	  	  
	    	Notification notification=new Notification(R.drawable.logo,  
	    	  tickertext,   
	    	  System.currentTimeMillis());
	    	notification.defaults=Notification.DEFAULT_ALL;
	    	m_Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  	  
	    	notification.flags=Notification.FLAG_AUTO_CANCEL;   
	    	// pushid must parse as an int; it keys both the PendingIntent and the notification, so
	    	// each message gets its own entry.
	    	PendingIntent pt=PendingIntent.getActivity(this, Integer.parseInt(pushid), m_Intent, 0);//点击则进入消息界面
	    	notification.setLatestEventInfo(this, title, content, pt);   
	    	nm.notify(Integer.parseInt(pushid),notification);
	    }
	    
	    /**
	     * Asks the server for messages after the newest stored date, falling back to one day
	     * before now on an empty database, and upserts each received message before returning the
	     * list.
	     */
	    public ArrayList<pushmsg> getPushMsglist()
	    {
	    	DBPushMsg db=new DBPushMsg(this);
	    	String date=db.getLastDate();
	    	SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
	    	if(date==null || date.length()==0)
	    	{
	    		Date dt=new Date();
	    		// dayAdd returns a "yyyy-MM-dd HH:mm:ss" string, the same shape the database dates
	    		// use.
	    		date=this.dayAdd(dt, -1);
	    	}
	    	if(date==null)date="";
	    	ArrayList<pushmsg> list=pushmsg.getList(global.getPhoneId(), date);
	    	if(list!=null)
	    	{
	    		for(pushmsg empl:list)
				{
					db.updateData(empl);
				}
	    		return list;
	    	}
	    	return list;
	    }
	    
	    /**
	     * Formats the date to whole seconds, parses it back as a Timestamp, shifts by whole days
	     * in milliseconds and returns it without the fractional part.
	     */
	    public String dayAdd(Date date,int days){

			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String dateString = formatter.format(date);

			DateFormat df = DateFormat.getDateInstance();  
			df.format(date);
			
			// Timestamp.valueOf needs the "yyyy-MM-dd HH:mm:ss" form that the formatter above
			// produces.
			Timestamp time = Timestamp.valueOf(dateString);  			
			
			// The product is int arithmetic, exact while |days| is at most 24; for days = -1 it
			// subtracts 86400000 ms.
			long shifted = time.getTime() + 86400 * days * 1000;  
			time.setTime(shifted);  			
			
			Utility.WriteLog(TAG, ""+time);
			
			// With whole seconds Timestamp.toString ends in ".0", so dropping the last two
			// characters leaves "yyyy-MM-dd HH:mm:ss".
			return time.toString().substring(0,time.toString().length()-2);
		}
		
	   
}

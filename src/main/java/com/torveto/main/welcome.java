/*
 * Runs the launch screen: it checks connectivity, then chains background tasks through a
 * main-looper Handler to get a phone id and a sub-directory before opening IQksActivity.
 * LoadPhoneIdTask posts STATE_PHONID, and a non-empty id is stored in Global and starts
 * LoadSubwebTask. A non-empty STATE_SUBWEB result with a city set becomes STATE_FINISH. An empty
 * result, or no network at start, becomes STATE_NET_ERROR, which stores the default sub-directory
 * and opens the main screen anyway. Both of these paths then start the background services through
 * loadService, and onCreate separately refreshes a stored Taobao access token while its refresh
 * token is still valid.
 */
package com.torveto.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.torveto.R;
import com.torveto.entity.Common;
import com.torveto.service.myService;
import com.torveto.service.shopService;
import com.torveto.util.Global;
import com.torveto.util.ThreadPoolFactory;
import com.torveto.util.ThreadPoolFactory_pic;
import com.torveto.util.Utility;
import com.torveto.util.iq_common;
import com.torveto.wxapi.WXEntryActivity;
import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.auth.AccessToken;
import com.taobao.top.android.auth.AuthError;
import com.taobao.top.android.auth.AuthException;
import com.taobao.top.android.auth.AuthorizeListener;
import com.taobao.top.android.auth.RefreshToken;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.Timer;

public class welcome extends WXEntryActivity {
	  /**
	   * Set to this activity in onCreate; the inner tasks and onDestroy use it to query, start and
	   * stop the services.
	   */
	  Context mcontext=null; 
	public TextView mProcessText;
	Global global;
	Intent mainIntent;
	static int idx=0;



	Timer tr;

    private String TAG = "welcome";
	private static final int PROGRESS_DIALOG=1;
    
	/**
	 * Default city id, written again in onCreate and onActivityResult; the STATE_SUBWEB branch
	 * reaches STATE_FINISH only while this is non-empty.
	 */
	private String cityId="440100";
	/**
	 * Replaced in onCreate by iq_common.getQuDao and passed to Common.GetPhoneId when a new phone
	 * id is requested.
	 */
	private String sales="appchannel";
	/**
	 * Each message sent to handler carries one of these codes under the Bundle key "state";
	 * CITY_ERROR has no case in handleMessage, so that message is dropped.
	 */
	private static final int STATE_FINISH=1;
	private static final int STATE_ERROR=-1;
	private static final int STATE_NET_ERROR=-2;
    private static final int CITY_ERROR = -3;
	private static final int STATE_PHONID=21;
	private static final int STATE_SUBWEB=22;
    private static final int CITY_FINISH=-4;
        
	iq_common ic=new iq_common();
	
    /**
     * Taobao client built from an app key; onCreate uses it to read and refresh the access token
     * of the user id stored in Global.
     */
    private TopAndroidClient client=TopAndroidClient.getAndroidClientByAppKey("YOUR_TAOBAO_APP_KEY");


  

    
    
    /** Called when the activity is first created. */
	@Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    MobclickAgent.onError(this);  
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	      global=((Global) getApplication());
	 
	    setContentView(R.layout.welcome2);
	    mcontext=this;
	    mainIntent = new Intent(this, IQksActivity.class);
	    // CLEAR_TOP with SINGLE_TOP reuses an IQksActivity already in the task and removes the
	    // activities above it, instead of stacking a second copy.
	    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	   

	    mProcessText=(TextView)this.findViewById(R.id.message);
	   
	    // The city is stored in Global before any task starts, so the STATE_SUBWEB branch later
	    // finds a non-empty cityId and goes on to STATE_FINISH.
	    cityId="440100";
        Global global =(Global)getApplicationContext();
        global.setCityId(cityId);//设置全局城市ID
	    addShortcut();
	    sales=iq_common.getQuDao(this);
     idx=1;
     // With no active network the tasks are skipped and STATE_NET_ERROR is posted, which still
     // opens the main screen with the default sub-directory.
     boolean network=isConnectInternet();
		if(!network)
		{
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("state", STATE_NET_ERROR);
			msg.setData(b);
			handler.sendMessage(msg);
		}
      //开始异步获取所有数据
		else
		{
			try {
				// If starting a task throws, the error is only logged; no state message is posted
				// then, and the screen stays where it is.
				new CleanTmpTask().execute();
	    	new LoadPhoneIdTask().execute();
			}catch(Exception ex)
			{
				Utility.WriteLog(TAG, "task is error load:" + ex.toString());
			}
		}
	   //刷新taoBao授权码
		AccessToken at = client.getAccessToken(global.getTaobaouserid());//一,取出访问令牌
		// The refresh is tried only when a token is stored and the Global user id is positive.
		if(at!=null&&global.getTaobaouserid()>0){
		 RefreshToken rt=at.getRefreshToken();
		 if(rt!=null){
		 Date dtstart=at.getStartDate();	 
        Utility.WriteLog(TAG, "r2_expires:"+rt.getReExpiresIn());
        dtstart=at.getStartDate();
        // The refresh deadline is the token start plus the refresh lifetime in seconds; for
        // example, a lifetime of 3600 puts end 3,600,000 ms after the start. The 1000L keeps the
        // product in long arithmetic.
        Date end=new Date(dtstart.getTime()+rt.getReExpiresIn()*1000L);
        Date dtstart_expire=new Date(dtstart.getTime()+at.getExpiresIn()*1000L);
        Date dtnow=new Date();
        // A time exactly equal to end still counts as valid, because only a later time skips the
        // refresh.
        if(!dtnow.after(end))
        {
        //授权
             Long userId=global.getTaobaouserid();
             // The refresh runs asynchronously, and the listener keeps no result: onComplete only
             // logs the new start date, and both error callbacks are empty.
             client.refreshToken(userId, new AuthorizeListener() {
         			@Override
         			public void onComplete(AccessToken accessToken) {
         				Log.e(TAG, accessToken.getStartDate().toGMTString());
         				String s=(String) accessToken.getAdditionalInformation().get("r2_expires_in");
         			}

         			@Override
         			public void onError(AuthError error) {
         			}
         			@Override
         		    public void onAuthException(AuthException exception){
         			}
         		},true);
		}
		}
		}
	  }
	
	  @Override
	  protected void onActivityResult (int requestCode, int resultCode, Intent data){
		  // Request 111 returning OK carries a chosen city under "CityID"; a non-empty id opens
		  // the main screen and closes this one.
		  if(requestCode==111 && resultCode==RESULT_OK)
		  {
			  cityId=data.getStringExtra("CityID");
			  if(cityId.length()>0){
		                    startActivityForResult(mainIntent, 123);
		                    finish();
			  }
			  else
     	    {
			  // An empty city id falls back to the default and leaves this screen open.
			  cityId="440100";
     	    	Global global =(Global)getApplicationContext();
     	        global.setCityId(cityId);
     	    }
		  }
		  else
		  {
		   // Every other result ends here, including the return from IQksActivity (request 123),
		   // so leaving the main screen also closes the welcome screen.
		   finish();
		  }
	  }
	  
	  
	  	   	/**
	  	   	 * 创建一次性获取城市子线程
	  	   	 */
	  	   	public class getCityTask extends AsyncTask<String, Integer, String>
	  	   	{

	  	   		@Override
	  	   		protected String doInBackground(String... params) {
	  	   			// The looked-up city is posted as CITY_FINISH, and the handler only logs it.
	  	   			return iq_common.getIPCity();
	  	   		}
	  	   	   protected void onPostExecute(String result)
	  	   	   {
	  	   		 Message msg1 = handler.obtainMessage();
	  				Bundle b = new Bundle();
	  				b.putInt("state", CITY_FINISH);
	  				b.putString("city", result);
	  				msg1.setData(b);
	  				handler.sendMessage(msg1);
	  	   	   }
	  	   	}
	  
	  
	  
	  @Override
	    protected void onResume() {
	 		super.onResume();
	 	    MobclickAgent.onResume(this);
	 	 
	 	}
	  @Override
	  protected void onDestroy() {
		  String className = "com.torveto.service.shopService";
	  	// The shop service is checked and stopped before myService, and then both thread pools are
	  	// stopped before super.onDestroy.
	  	if(iq_common.isServiceRunning(mcontext,className))
	  	{
	  		Intent shopService = new Intent(mcontext, shopService.class);
	  		mcontext.stopService(shopService);
	  	}
	  	String className1 = "com.torveto.service.myService";
	  	if(iq_common.isServiceRunning(mcontext,className))
	  	{
	  		Intent shopService = new Intent(mcontext, shopService.class);
	  		mcontext.stopService(shopService);
	  	}	
	  	
	  	if(iq_common.isServiceRunning(mcontext,className1))
	  	{
	  		Intent Service = new Intent(mcontext, myService.class);
	  		mcontext.stopService(Service);
	  	}
	  	ThreadPoolFactory.getInstance().stopAll();
	  	ThreadPoolFactory_pic.getInstance().stopAll();
	  	super.onDestroy();
	  	}   
	   @Override
	    protected void onPause()
	    {
	        super.onPause();
	        MobclickAgent.onPause(this);

	    }
	    @Override
	    protected void onStop() {
	        super.onStop();
	    }
	    public boolean isConnectInternet()
     	{
     		// A null active network counts as no connection; otherwise the result is
     		// NetworkInfo.isAvailable().
     		ConnectivityManager conManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);  
     		NetworkInfo networkInfo = conManager.getActiveNetworkInfo(); 
     		if(networkInfo != null)
     		{
     			return networkInfo.isAvailable();
     		}
     		else{
     		return false;	}
     		}	    
	    /**
		 * 获得本机手机号码
		 */
		 
		private String getMyPhoneNumber(){
			 TelephonyManager mTelephonyMgr;
			 mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
			return mTelephonyMgr.getLine1Number();
			}
	 

		
	   
		/**
		 * 获得截取到的10位手机号
		 */
		 
		private String getMy10DigitPhoneNumber(){
		 
			String s= getMyPhoneNumber(); 
		 
			// Drops the first two characters of the line number; for example, a 12-character
			// string gives its last 10.
			return s.substring(2);
			}
		
	    /**
	     * 创建快捷方式
	     */
	     
	    public void addShortcut(){
	    	// Two guards must both pass, iq_common.isCreateShouct and the "shortcut" preference,
	    	// before the launcher broadcast is sent.
	    	if(!iq_common.isCreateShouct(this))
	    	{
	    		SharedPreferences settings=getSharedPreferences(iq_common.BroastServiceName, MODE_PRIVATE);
 				SharedPreferences.Editor editor=settings.edit();
 				boolean isHaveShort=settings.getBoolean("shortcut", false);
 			if(!isHaveShort)
 			{
 				Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
 				//快捷方式名称
 				shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				      getString(R.string.app_name)); 
 				// Asks the launcher not to add a second icon if one with this name already exists.
 				shortcut.putExtra("duplicate", false);//不允许重复创建
 				Intent myIntent = new Intent(this, welcome.class);

 				ComponentName comp = new ComponentName(this.getPackageName(), "." + this.getLocalClassName());

 				shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myIntent);
 				Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(this,R.drawable.logo); 
 				shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon); 

 				sendBroadcast(shortcut);
 				// The flag is written after the broadcast, so later launches skip the shortcut
 				// step whatever the launcher did with the request.
 				editor.putBoolean("shortcut", true);
 				editor.commit();
 			}
	    	}
	    }
	    
 		private class loadService extends AsyncTask<Boolean, Integer, Boolean>
 		{

 			@Override
 			protected Boolean doInBackground(Boolean... params) {
 				//启动后台服务
 				Intent mService = new Intent(welcome.this,myService.class);
 				// myService is started on each run without a check, while the shop service is
 				// checked first.
 				welcome.this.startService(mService);
 		  	 
 		     //启动店铺优惠券服务
 		  	String className = "com.torveto.service.shopService";
 		  	// A shop service that is not running is simply started; a running one is stopped, and
 		  	// after a 2000 ms pause on this background thread it is started again, so the 2000 ms
 		  	// wait does not block the UI.
 		  	if(!iq_common.isServiceRunning(mcontext,className))
 		  	{
 		  		Intent shopService = new Intent(mcontext, shopService.class);
 		  		mcontext.startService(shopService);
 		  	}else
 		  	{
 		  		Intent shopService = new Intent(mcontext, shopService.class);
 		  		mcontext.stopService(shopService);
 		  		try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
 		  		mcontext.startService(shopService);
 		  	}
 				// There is no onPostExecute, so the null return value is never read.
 				return null;
 			}
 			
 		}
	    

	  	    /**
	  	     * The handler is bound to the main looper, so the Toasts, the activity starts and the
	  	     * new tasks it runs all happen on the UI thread whichever thread posted the message.
	  	     */
	  	    private final Handler handler = new Handler(Looper.getMainLooper()){
	  	   	    @Override
	  	   	    public void handleMessage(Message msg) {
	  	   	      // A message with no "state" gives 0, which matches no case and is ignored.
	  	   	      int  state = msg.getData().getInt("state");
	  	   	      
	  	   	     switch (state) {
                case CITY_FINISH:
                {
                             String city=msg.getData().getString("city");
                             Utility.WriteLog(TAG, "city is :"+city);
                             }break;
	  	           case STATE_ERROR:
	  	       {
	  	        	   // Unlike STATE_NET_ERROR and STATE_FINISH, this path opens the main screen
	  	        	   // without starting the services.
	  	        	   Toast.makeText(welcome.this.getApplicationContext(), welcome.this.getString(R.string.alert_NetWorkErr), Toast.LENGTH_LONG).show();
	  	        	   welcome.this.startActivityForResult(mainIntent, 123);//直接进入默认
		  	           return;
	  	       }
	  	   	case STATE_NET_ERROR:
	  	   	{
	  	   		Toast.makeText(welcome.this.getApplicationContext(), welcome.this.getString(R.string.alert_NetWorkErr), Toast.LENGTH_LONG).show();
	  	   		Global global = (Global)welcome.this.getApplicationContext();
	  	   		// The built-in default sub-directory is stored so that the main screen has one
	  	   		// even though LoadSubwebTask did not run or failed.
	  	   		global.setSubWeb(iq_common.subweb);//默认的本地主机
	  	   	    welcome.this.startActivityForResult(mainIntent, 123);
	  	   	    new loadService().execute();
	  		  	return;
	  	   	}
		  	  case STATE_FINISH:
		  	   	{
		  	   		Utility.WriteLog(TAG, "first load is complet");
		  	   		welcome.this.startActivityForResult(mainIntent, 123);
		  	   	    new loadService().execute();
		  		  	return;
		  	   	}
	  	   	     
	  	   	case STATE_PHONID:
	  	   	{
	  	   		String sphoneid=msg.getData().getString("phoneid");
	  	   		Utility.WriteLog(TAG, "phoneid-" + sphoneid);
	  	   		//修正手机序列号
   	  	   		if(sphoneid != null && sphoneid.length()>0){
   			    global.setPhoneId(sphoneid);
   			    new LoadSubwebTask().execute();
   			 }
   			 else{
   			 	Message msg1 = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("state", STATE_NET_ERROR);
				msg1.setData(b);
				handler.sendMessage(msg1);
   			   }
	  	   	}
	  	   	break;
	  	   	case  STATE_SUBWEB:
	  	   	{
	  	   		//获取子目录
	  	   		String ssubweb=msg.getData().getString("subweb");
	  	   		Utility.WriteLog(TAG, "ssubweb-" + ssubweb);
	  	   		if(ssubweb != null && ssubweb.length()>0){
	  	   		Global global =(Global)getApplicationContext();
			    global.setSubWeb(ssubweb);
			    //直接进入城市验证
			    if(cityId != null && !cityId.equals("")){
			    Message msg1 = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("state", STATE_FINISH);
				msg1.setData(b);
				handler.sendMessage(msg1);
				return;		
			   }else
			   {
				   Message msg1 = handler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("state", CITY_ERROR);
					msg1.setData(b);
					handler.sendMessage(msg1);
			   }
	  	   		}
	  	   		else{
	    			// A null or empty sub-directory from LoadSubwebTask ends on the network-error
	    			// path.
	    			Message msg1 = handler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("state", STATE_NET_ERROR);
					msg1.setData(b);
					handler.sendMessage(msg1);
	    		}
	  	   	}
	  	   	break;
	  	   	default:break;
	  	   	     }
	  	   	        
	  	   	    }
		  	  };

		  	
		  	    
		  	   	/**
		  	   	 * 创建一次性获取phoneid子线程，并获取相关信息
		  	   	 */
		  	   	public class LoadPhoneIdTask extends AsyncTask<Integer, Integer, String>
		  	   	{

		  	   		@Override
		  	   		protected String doInBackground(Integer... params) {
		  	   			String phoneid;
		  	   			try{
		  	   				SharedPreferences settings=getSharedPreferences(iq_common.BroastServiceName, MODE_PRIVATE);
		  	   		    	// The cached phone id comes from Global; if it is null, the length
		  	   		    	// check below throws, and the catch returns null.
		  	   		    	phoneid = global.getPhoneId();
		  	   		 		String sNetWorkName=settings.getString("network", "");//获取网络类型
		  	   		 		//获取唯一标识
		  	   		 		String imei=ic.getIMEI(mcontext);//获取厂商的imei码
		  	   		 		// The device IMEI is preferred; only when it is null is a generated
		  	   		 		// serial stored in Global instead.
		  	   		 		if(imei != null)
		  	   		 		{
		  	   		 			global.setImei(imei);//设置手机唯一识别码
		  	   		 		}else
		  	   		 		{
		  	   		 			//当获取不到厂商生成的imei码才随机生成sn码
		  	   		 		   //生成sn码
		  	   		 			imei = ic.createSN(mcontext);
		  	   		 			global.setImei(imei);
		  	   		 		}
		  	   		 		//判断是否需要再转换
		  	   		 		if(phoneid.length() == 0 || phoneid.equals("0"))
		  	   		 		{
		  	   		 	    
			  	   		 		String sNetWork=ic.getNetWork(mcontext);
			  	   		 		// A missing network name is replaced by a fixed label, so the
			  	   		 		// lookup always gets a non-empty value.
			  	   		 		if(sNetWork == null || sNetWork.length()==0)sNetWork="未知";
			  	   		 		
			  	   	 				phoneid = Common.GetPhoneId(imei,sNetWork,sales);
			  	   		 	    // A lookup result starting with "error" becomes empty, which the handler
			  	   		 	    // treats as failure and sends on as STATE_NET_ERROR.
			  	   		 	    if(phoneid.startsWith("error")){phoneid="";}
		  	   		 		}
		  	   			}catch(Exception ex)
		  	   			{
		  	   				// Any exception yields null, which the handler treats like an empty
		  	   				// id.
		  	   				phoneid=null;
		  	   				if(ex != null)
		  	   		 	      Utility.WriteLog(TAG, ex.getMessage());
		  	   		 	    else
		  	   		 	    	Utility.WriteLog(TAG, "error in welcome");
		  	   			}
		  	   			return phoneid;
		  	   		}
		  	   	   protected void onPostExecute(String result)
		  	   	   {
		  	   		 
		  	   		 Message msg1 = handler.obtainMessage();
		  				Bundle b = new Bundle();
		  				b.putInt("state", STATE_PHONID);
		  				b.putString("phoneid", result);
		  				msg1.setData(b);
		  				handler.sendMessage(msg1);
		  	   	   }
		  	   	}
 	    
		  	 /**
		  	   	 * 创建一次性获取子目录子线程
		  	   	 */
		  	   	public class LoadSubwebTask extends AsyncTask<Integer, Integer, String>
		  	   	{

		  	   		@Override
		  	   		protected String doInBackground(Integer... params) {
		  	   			String subweb;
		  	   			try{
		  	   				SharedPreferences settings=getSharedPreferences(iq_common.BroastServiceName, MODE_PRIVATE);
		  	   				String savedSubweb="";
		  	   				// A sub-directory saved in preferences is used as is; an empty one
		  	   				// falls back to iq_common.subweb.
		  	   				savedSubweb=settings.getString("subweb","");
		  	   		 	    if(savedSubweb.length() ==0)
		  	   		 	    	subweb=iq_common.subweb;//默认的子目录
		  	   		 	    else
		  	   		 	    	subweb=savedSubweb;
		  	   			}catch(Exception ex)
		  	   			{
		  	   				// A null result sends the handler to STATE_NET_ERROR, which then
		  	   				// stores the default sub-directory.
		  	   				subweb=null;
		  	   				ex.printStackTrace();

		  	   			}
		  	   			return subweb;
		  	   		}
		  	   	   protected void onPostExecute(String result)
		  	   	   {
		  	   		 Message msg1 = handler.obtainMessage();
		  				Bundle b = new Bundle();
		  				b.putInt("state", STATE_SUBWEB);
		  				b.putString("subweb", result);
		  				msg1.setData(b);
		  				handler.sendMessage(msg1);
		  	   	   }
		  	   	}
		  	   	/**
         		 * 创建一次性清除临时文件任务子线程
         		 */
         		
         	public class CleanTmpTask extends AsyncTask<Boolean, Integer, Boolean>
         		{

         			@Override
         			protected Boolean doInBackground(Boolean... params) {
         				// The app directory is deleted only when iq_common.readSDCard returns
         				// false.
         				if(!iq_common.readSDCard())
         				{
         					iq_common.delFolder(Utility.APP_DIR);
         				}
         				// The result is always true, and the empty onPostExecute ignores it; this
         				// task posts nothing to the handler.
         				return true;
         			}
         			  protected void onPostExecute(Boolean result)
         	         {		        
         			}
         			protected void onPreExecute(){
         				super.onPreExecute();

         			}
         		}
	    
	    
  }

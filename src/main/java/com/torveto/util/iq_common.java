/*
 * Collects Android helpers for device identity, screen metrics, storage checks, date formatting,
 * input checks, sharing intents, broadcasts and bitmap cache release, plus app-wide static fields
 * that other classes read and write directly. getIMEI falls back to createSN, which builds its
 * code from getDeviceName. getDisplayMetrics fills the static screen size that the getters return.
 * The bitmap release methods trim the static dataCache by list position. countPage packs a
 * page-visit report and hands it to an inner AsyncTask, which posts it as JSON with a key from
 * getKey. The static maps are plain HashMaps with no locking here.
 */
package com.torveto.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.torveto.R;
import com.torveto.entity.Goods;
import com.torveto.entity.TbPhoneUser;
import com.torveto.entity.goodslistBitmapCache;
import com.torveto.service.myService;
import com.torveto.sound.SoundManager;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mixes static helpers with instance methods such as getIMEI, createSN, exitApp and countPage,
 * which need an object to call. The countPage task is a non-static inner class, so it can only be
 * created through an instance.
 */
public class iq_common {   
	/**
	 * IMEI
	 * @param global
	 * @param c
	 * @return
	 */
    public   String getIMEI(Global global, Context c) {
        // Stores the device id in the Global only when the telephony service returns one. When it
        // returns null, a generated serial is returned instead and is not stored.
        TelephonyManager telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = telephonyManager.getDeviceId();
        if (imei != null) {
        	global.setImei(imei);
        } else {
        	imei = createSN(c);
        }
        return imei;
    }
    
    public static String getTTID(Context c) {
        // The version name from the package is appended to a fixed prefix. Any failure in the
        // lookup, such as the package not being found, appends "1.0" instead.
        String ttid = "YOUR_TTID@app_Android_";
        try {
        	PackageManager manager = c.getPackageManager();
   	        PackageInfo info = manager.getPackageInfo(c.getPackageName(), 0);
   	        ttid += info.versionName;
        } catch (Exception e) {
        	ttid += "1.0";
        }
    	return  ttid;
    }
    /**
	 * IMEI
	 * @param c
	 * @return
	 */
    public String getIMEI(Context c) {
        TelephonyManager telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns the raw id from the telephony service, which may be null, and has no fallback to
        // createSN.
        return telephonyManager.getDeviceId();
    }
    /**
   	 * 
   	 * @param c
   	 * @return
   	 */
       public String getNetWork(Context c) {
           TelephonyManager telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
           // Returns the name of the registered network operator as the telephony service reports
           // it.
           return telephonyManager.getNetworkOperatorName();
       }
       /**
      	 * 手机型号
      	 * @param c
      	 * @return
      	 */
          public String getDeviceName(Context c) {
              Build bl = new Build();
              String mdname = bl.MODEL;
              // Always yields exactly six characters when the model name is six or shorter. A
              // longer name keeps only what follows its first six characters, so "ABCDEFGH"
              // becomes "GH". A shorter one is padded with 'x', so "AB12" becomes "AB12xx". A name
              // of exactly six is returned unchanged.
              if(mdname.length()>6){mdname = mdname.substring(6);}               
              else if(mdname.length()<6){
            	  int x = 6 - mdname.length();
            	  String s = "";
            	  for(int t = 0; t<x; t++){
            		  s+="x";
            	  }
            	  mdname += s;
              }
              return mdname;
          }   
    /**
     * 制造隋机码
     * @return
     */
    public  String createSN(Context c){
    	// The pattern gives 13 digits: eight for the date, then two for seconds and three for
    	// milliseconds. The substrings at 8–10 and 10–13 therefore pick the seconds and the
    	// milliseconds.
    	String ds = new SimpleDateFormat("yyyyMMddssSSS").format(new Date());
    	String ss = ds.substring(8, 10);
    	String sss = ds.substring(10,13);
    	// The whole 13-digit stamp fits in a long and seeds Random, so two calls in the same
    	// millisecond produce the same hex part.
    	Long s = Long.parseLong(ds);
    	Random ra = new Random(s);
    	int a = ra.nextInt();
        ds = Integer.toHexString(a);
        // Negative ints give eight hex digits and keep the last four, so "7f3a91c2" becomes
        // "91c2". Shorter hex strings of four or fewer digits are kept whole.
        if(ds.length()>4){
        	ds = ds.substring(4);}
        String deviceName = getDeviceName(c);
        // Gives model part, hex tail, seconds, then milliseconds. For example "AB12xx" + "91c2" +
        // "07" + "045" gives "AB12xx91c207045".
        String str = deviceName + ds + ss + sss;
        return str;
    } 
   /**
    * Both stay 0 until getDisplayMetrics or the setters run, so the getters report 0 before then.
    */
   public static  int screenWidth = 0;
   public static  int screenHeight = 0;
	/**
	 * 检测GPS是否打开
	 * @param context
	 * @return
	 */
	public static boolean isOpenGPS(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		return locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	public static String getDisplayMetrics(Context cx) {
		String str = "";
		// Reads the application context's metrics and, as a side effect, overwrites the static
		// screen size before building the text report.
		DisplayMetrics dm = cx.getApplicationContext().getResources().getDisplayMetrics(); 
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		float density  = dm.density;      
		float xdpi = dm.xdpi;
		float ydpi = dm.ydpi;
		str += "The absolute width:" + String.valueOf(screenWidth) + "pixels\n";
		str += "The absolute heightin:" +String.valueOf(screenHeight) + "pixels\n";
		str += "The logical density of the display.:" + String.valueOf(density) + "\n";
		str += "X dimension :" + String.valueOf(xdpi) + "pixels per inch\n";
		str += "Y dimension :" + String.valueOf(ydpi) + "pixels per inch\n";
		return str;
	}
	
	public static int getScreenWidth() {
		return screenWidth;
	}

	public static void setScreenWidth(int screenWidth) {
		iq_common.screenWidth = screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	public static void setScreenHeight(int screenHeight) {
		iq_common.screenHeight = screenHeight;
	}

	public static String getLocalIpAddress() {   
        try {   
            // Walks every interface and its addresses in the order the platform enumerates them.
            // It returns the first address that is not loopback, which may be IPv4 or IPv6.
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();   
            while (en.hasMoreElements()) {   
                NetworkInterface intf = en.nextElement();   
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();   
                while (enumIpAddr.hasMoreElements()) {   
                    InetAddress inetAddress = enumIpAddr.nextElement();   
                    if (!inetAddress.isLoopbackAddress()) {   
                        return inetAddress.getHostAddress().toString();   
                    }   
                }   
            }   
        } catch (SocketException ex){   
        	Utility.WriteLog("WifiPreference IpAddress", ex.toString());
        }   
        // Reached when no non-loopback address exists or when listing the interfaces threw a
        // SocketException.
        return null;   
     }   
	
	/**
	 * 检测是否是email地址
	 * @param email
	 * @return
	 */
	public static boolean isEmail(String email) {
		Pattern p = null;
		 String regex = "([a-z]|[A-Z]|[0-9]|[\\u4e00-\\u9fa5])+";
		 p = Pattern.compile(regex);
		p = Pattern.compile("\\w+@(\\w+.)+[a-z]{2,3}");
		Matcher m = p.matcher(email);
		return (m.matches());
	}
	
    /**
	 * 删除文件夹及其下的所有文件和子文件夹
	 * @param folderPath
	 */
	public static boolean delFolder(String folderPath) {
		boolean blCheck = true;
		try {
			// Empties the tree first, because File.delete only removes a directory that has no
			// entries left.
			delAllFile(folderPath); // 删除完里面所有内容
			java.io.File myFilePath = new java.io.File(folderPath);
			boolean blCheckDel = myFilePath.delete();
		} catch (Exception e) {
			System.out.println("delfolder");
			blCheck = false;
			e.printStackTrace();
		}
		// Becomes false only when an exception is thrown. The boolean that delete returns does not
		// change it.
		return blCheck;
	}

	/**
	 * 删除指定文件夹下所有文件
	 * @param path 文件夹完整绝对路径
	 */
	public static void delAllFile(String path) {
		java.io.File file = new java.io.File(path);
		// Returns silently for a missing path or a plain file, so only directory contents are ever
		// removed here.
		if (!file.exists()) {
			return;
		}
		if (!file.isDirectory()) {
			return;
		}
		String[] tempList = file.list();
		java.io.File temp = null;
		for (int i = 0; i < tempList.length; i++) {
			// Avoids a doubled separator when building child paths for a path that already ends
			// with one.
			if (path.endsWith(File.separator)) {
				temp = new java.io.File(path + tempList[i]);
			} else {
				temp = new java.io.File(path + File.separator + tempList[i]);
			}
			if (temp.isFile()) {
				temp.delete();
			}
			if (temp.isDirectory()) {
				// Children are emptied first and then removed through delFolder. delFolder calls
				// delAllFile again on the now-empty directory, where the list is empty and the
				// loop does nothing.
				delAllFile(path + "/" + tempList[i]);// 先删除文件夹里面的文件
				delFolder(path + "/" + tempList[i]);// 再删除空文件夹
			}
		}
	}
	  
   /**
    * Public mutable statics shared across the app. Any class can read or reassign them, so a
    * change made in one screen is seen by all the others.
    */
   public static String SER_KEY = "goods";
   public static TbPhoneUser tbPhoneuser = null;
   public static int goodsSaveType_Faved = 11;// 收藏 
 
   /**
    * Numeric codes passed between background work and handlers. Receivers compare them by value.
    */
   public static final int STATE_FINISH = 1;
   public static final int STATE_ERROR = 2;
   public static final int STATE_ADDFAVFINISH = 3;
   public static final int STATE_REWARD_FINISH = 4;
   public static final int LOCATION_STATE = 5;
   public static final int STATE_SCANFINISH = 6;
   public static final int STATE_GETCODEFINISH = 7;
   public static final int STATE_GETUSERFINISH = 8;
   public static final int STATE_ADDFAVEDCHANGE = 7;
   public static final int STATE_GETPLIST = 8;
   public static final int POPUP_SHOW = 9;
   public static final int SWITCH = 10;
   public static final int SERVICE_LOADED = 11;
   public static final int SERVICE_FINISH = 12;
   public static final int STATE_LOADNEXT = 13;
   public static  Map<Integer, View> GoodsListAdapter_viewMap = new HashMap<Integer,View>();
   public static Map<Integer,ArrayList<Goods>> goodscache = new HashMap<Integer,ArrayList<Goods>>();
   public static Goods goods = new Goods();
   public static Map<Integer,goodslistBitmapCache> goodslistcellCache = new HashMap<Integer,goodslistBitmapCache>();
   /**
    * Bitmaps keyed by list position. releaseBitmap, freeBitmapFromIndex and freeAllBitmap recycle
    * and remove entries from this map.
    */
   public static Map<Integer,Bitmap> dataCache = new HashMap<Integer,Bitmap>();
   public static Map<Integer,Bitmap> dataCacheMagezineHead = new HashMap<Integer,Bitmap>();
   public static Map<Integer,Bitmap> dataCacheMagezineContext = new HashMap<Integer,Bitmap>();
   public static Map<Integer,View> dataCacheMagezineViewMap = new HashMap<Integer,View>();
   public static boolean isFavedChange = false;
   /**
    * Used both as the preferences file name in saveLocation and as a broadcast action string. The
    * two shop strings below are the actions that the sendBroad overloads send.
    */
   public static String BroastServiceName = "com.IQ.IQks.location";
   public static String BroastServiceNameShops = "com.IQ.IQks.shops";
   public static String BroastServiceNameShopsThreadRun = "com.IQ.IQks.shopsThreadRun";
   private static String TAG = "iq_common";
   /**
    * Host that countPage's task joins into its request URL, so changing it moves where page
    * reports are posted.
    */
   public static String  subweb = "203.0.113.10";
   public static String  imgSubweb = "203.0.113.10";
   public static String  qqWeb = "https://graph.qq.com";
   public static String  mapsWeb = "http://maps.googleapis.com";
   public static String  cityid = "440100";
   public static String pageSizeSmall = "3";
   public static String pageSize = "10";
   public static String goodsPageSize = "18";
   public static String pageSize30 = "30";
   public static String brandsPageSize = "20";
   public static String favepageSize2 = "50";
   public static String allPageSize = "99";
   public static SoundManager mSoundManager = new SoundManager();
   public static ArrayList<Goods> list = new ArrayList<Goods>();
   public static String sinaOAth_Url = "http://api.t.sina.com.cn/oauth/authenticate?oauth_token=YOUR_OAUTH_TOKEN&from=xweibo";
   public static String inventUrl = "http://invite.example/tbphoneuser/invite?code=";
   public static String shopid = "";
   public  static int   shopThreadflag = 0;
   public static String prePage = "";
   public static boolean isJump = false;
   public static String mytaobaourl = "http://my.m.taobao.com/myTaobao.htm?pds=mytb%23h%23order";
   
   public static  String eventInTaobao  = "intaobao";
   public static  String eventBrandlist = "brandlist";
   public static  String eventBrandlistWithGoods = "brandlistWithGoods";
   public static  String eventGoodsDetail = "goodsdetail";
   public static  String eventFav = "Fav";
   public static  String eventLike = "Like";
   public static  String eventMagzine = "magzine";
   public static  String eventSetting = "Settings";
   public static  String eventGoodsList = "goodslist";
   public static  String eventAboutUS = "aboutus";
   public static  String eventAddFav = "addfav";
   
   public static final String APP_ID="YOUR_WECHAT_APP_ID";
   public static String mAppid = "YOUR_APP_ID";
   /**
    * Single shared LayoutParams objects. Changing a field on one changes it for every view that
    * was given the same instance.
    */
   public static ViewGroup.LayoutParams WClayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
   public static ViewGroup.LayoutParams FFlayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
   
	/**
	 * 存储地址
	 * @param lat
	 * @param log
	 * @param address
	 * @param c
	 */
	public static void saveLocation(double lat,double log,String address,Context c){
		// Writes to the private preferences file named by BroastServiceName. The coordinates are
		// stored as strings, so readers must parse them back. commit writes synchronously before
		// returning.
		SharedPreferences  settings = c.getSharedPreferences(BroastServiceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("lat", String.valueOf(lat)); 
        editor.putString("long", String.valueOf(log));
        editor.putString("locationStr", address);
        editor.commit();
	}

	/**
	 * 获取地址json
	 * @param tmp
	 * @return
	 */
	public static String getAddressJson(JSONObject tmp){
    	String s = "" ;
    	try {
    		Utility.WriteLog(TAG, "json ==" + tmp.toString());
    		// Expects a nested "address" object. s is assigned only after all three parts are
    		// read, so any missing key leaves the result as "" after the JSONException is logged.
    		JSONObject address =  (JSONObject)tmp.get("address");
    		s = address.getString("region") + address.getString("city")+address.getString("street");
    		Utility.WriteLog(TAG, "s ==" + s );
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
   
    	return s;
    }
	
	/**
	 *  检测 SD卡自由空间是否超过10M
	 * @return
	 */
	public static boolean readSDCard() {
		boolean blCheck = false;
		String state = Environment.getExternalStorageState();
		// Returns false without checking space when external storage is not mounted.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			long blockSize = sf.getBlockSize();   
			long blockCount = sf.getBlockCount();   
			long availCount = sf.getAvailableBlocks();
			// Converts free bytes to KB. For example 3000 free blocks of 4096 bytes gives
			// 12,288,000 / 1024 = 12000 KB, which is at least 10240, so the result is true.
			long res = (availCount * blockSize) / 1024L;
			Utility.WriteLog(TAG, "block\u951f\u65a4\u62f7\u5c0f:"+blockSize  + ",block\u951f\u65a4\u62f7\u76ee:" + blockCount  + ",\u951f\u6770\u8fbe\u62f7\u5c0f:"+(blockSize * blockCount)/1024L + "KB");  
			Utility.WriteLog(TAG, ":" + availCount + ",:" + ((availCount * blockSize)/1024L )+ "KB");
			blCheck = res >=  10240L  ? true : false;
		}
		return blCheck;
	}
	
	
	/**
	 *  检测系统存储自由空间是否超过10M
	 * @return
	 */
	public static boolean readSystem() {
		boolean blCheck ;
		 // Measures the system root partition instead of external storage, with no mount check,
		 // using the same 10 MB threshold as readSDCard.
		 File root = Environment.getRootDirectory();   
		 StatFs sf = new StatFs(root.getPath());   
		 long blockSize = sf.getBlockSize();   
		 long blockCount = sf.getBlockCount();   
		 long availCount = sf.getAvailableBlocks();  
		 long res = (availCount * blockSize) / 1024L;
		 Utility.WriteLog(TAG,"block\u951f\u65a4\u62f7\u5c0f:"+blockSize + ",block:" + blockCount +",\u951f\u6770\u8fbe\u62f7\u5c0f:"+(blockSize*blockCount)/1024L + "KB"); 
		 Utility.WriteLog(TAG,"file\u3000count:"+availCount +",\u3000size:" + ((availCount*blockSize)/1024L) + "KB");
		 blCheck = res >=  1024L * 10L  ? true : false;
		return blCheck;
	}
	
	 /**
     * 把字符串转换成日期对象
     * @param datetime "yyyyMMddHHmmss"
     */
    public static Date str2Date(String datetime){
        SimpleDateFormat format=new SimpleDateFormat("yyyyMMddHHmmss");
        Date date= null;
         try {
             // Needs exactly the "yyyyMMddHHmmss" digits. On a ParseException the trace is printed
             // and null is returned, so callers must handle null.
             date = format.parse(datetime);
        } catch (ParseException e) {
             e.printStackTrace();
         }  
         return date;
    }
    
	public static String getDateString(Date date){
    	// Same pattern as fomatDateString, using the device's default locale and time zone.
    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	return dateFormat.format(date);  
    }
	
	/**
     * 是否存在桌面快捷方式
     * @param context
     * @return
     */
    public static  boolean isCreateShouct(Context context) {
	     boolean isInstallShortcut = false;
	     final ContentResolver cr = context.getContentResolver();
	     String AUTHORITY;
	     // Picks the launcher settings provider by API level, with the older authority below FROYO
	     // (API 8). Other launchers are not queried.
	     if(getSystemVersion()<Build.VERSION_CODES.FROYO){
		    	AUTHORITY="com.android.launcher.settings";
    	  }else{
    		    AUTHORITY="com.android.launcher2.settings";
    	  }
 	     // Asks for rows in the launcher favorites table whose title equals the app's fixed title.
 	     // Any matching row means a shortcut exists.
 	     final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites?notify=true");
	     Cursor c = cr.query(CONTENT_URI, new String[] { "title", "iconResource" }, "title=?",
	     new String[] { "爱尚街" }, null);
	     // A null cursor, when the provider is missing or the query is refused, is treated the
	     // same as no shortcut.
	     if (c != null && c.getCount() > 0) {
	       isInstallShortcut = true;
	     }
	     return isInstallShortcut;
    } 
	
	/**   
      * Android 获取系统版本  
     */   
     private static int getSystemVersion(){   
         return Build.VERSION.SDK_INT; 
     }
     
     /**
      * 
      * get key
      */
     public static String getKey(){
    	  String encryptData = "";
	      try {
	    	// Formats to the hour in GMT+8 regardless of the device zone, so the input to
	    	// getEncryptData changes only once an hour and matches for every caller within that
	    	// hour.
	    	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH", Locale.CHINA);
	        //设置时区  
	        df.setTimeZone(TimeZone.getTimeZone("GMT+8"));  //时区定义并进行时间获取 
	        Date dt = new Date(); 
	        String datestr = df.format(dt);
	        Utility.WriteLog(TAG,"time:" + datestr); 
	        iqsecurt is = new iqsecurt();
	        // On any exception the key stays "", and that value is what countPage's task sends.
	        encryptData = is.getEncryptData(datestr);
	       
	        } catch (Exception e) {   
	        	Utility.WriteLog(TAG,"error:" + e.toString());
	     } 
    	 return encryptData;
     }
     
     /**
 	 * 从qq获取ip 及城市
 	 * @return
 	 */
 	 public static String getIPCity(){
 		 SyncHttp http = new SyncHttp();
 		 String s = "";
 		  try {
			   // Fetches the text over HTTP through SyncHttp. A null response skips the cleanup
			   // and is logged and returned as is.
			   s = http.httpGet("http://fw.qq.com/ipaddress", null);
	 	  	   if(s != null && s.indexOf("var IPData = new Array(") > -1){
	 	  		     String prex = "var IPData = new Array(" ;
		 	  		 // Strips the script wrapper and all quotes, leaving comma-separated fields.
		 	  		 // For example `var IPData = new Array("a","b");` becomes `a,b`. The ");"
		 	  		 // replace removes every occurrence, not just the last.
		 	  		 s = s.replace(prex, "").replace(");", "").replace("\"", "");
	 	  	   }  
			   Utility.WriteLog(TAG,"get ipcity is :" + s);
		  } catch (Exception ex) {
	  			Utility.WriteLog(TAG,"get ipcity is error:" + ex.toString());
	  			s = "";
		  }
 		 return s;
 	 }  
 	 
 	 /**
 	  * 判断service是否正在运行
 	  * @return
 	  */
 	 public static boolean isServiceRunning(Context context,String className){
 		 boolean isRunning = false;
 		 ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
 		 // Asks for all running services. A match needs the full class name, compared exactly.
 		 List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
 		 // An empty list returns false directly without logging.
 		 if(serviceList.size() > 0){
 			for(int i=0;i<serviceList.size();i++){
 				 if(serviceList.get(i).service.getClassName().equals(className)){
 					isRunning = true;
 					 break;
 				 }
 			}
 			 Utility.WriteLog(TAG,"service is running?==" + isRunning);
 			 return isRunning;
 		 }else{
 			 return false;
 		 }
 		 
 	 }
 	 
 	  /**
	    * 返回渠道名
	    */
	   public static String getQuDao(Context c) {
		   String quDao = "";
	      try{
	    	  ApplicationInfo ai = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
	    	  // Reads a string from the application meta-data. A missing key yields null, because
	    	  // Bundle.getString returns null. An absent meta-data bundle throws a
	    	  // NullPointerException, which is caught below and gives "xxx".
	    	  quDao = ai.metaData.getString("UMENG_CHANNEL");
	      }catch (PackageManager.NameNotFoundException  e) {
	           Utility.WriteLog(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage()); 
	           quDao = "xxx";
	      }catch (NullPointerException  e){    
	    	      Utility.WriteLog(TAG,"Failed to load meta-data, NullPointer: " + e.getMessage());  
	    	      quDao = "xxx";
	        }
	       return quDao; 
	    }
	   
	   /**
	     * 搜索日期控见
	     * @param group
	     * @return
	     */
	    public static DatePicker findDatePicker(ViewGroup group) 
	    { 		 
	     // Depth-first search in child order that returns the first DatePicker found at any depth.
	     // It returns null for a null group or when none exists.
	     if (group != null) 
	     { 
	      for (int i = 0, j = group.getChildCount(); i < j; i++) 
	      { 
	       View child = group.getChildAt(i); 
	       if (child instanceof DatePicker) 
	       { 
	        return (DatePicker) child; 
	       } 
	       else if (child instanceof ViewGroup) 
	       { 
	        DatePicker result = findDatePicker((ViewGroup) child); 
	         
	        if (result != null) 
	         return result; 
	       } 
	      } 
	     } 		 
	     return null; 
	    } 
	    
	    /**
	     * 判断手机号码是否合穿
	     * @param mobile
	     * @return
	     */
	    public static boolean isMobile(String mobile){ 
	         // Matches 11 characters in full: a '1', then one character from the bracket class,
	         // then nine digits. A string of "13" followed by nine digits passes. Null input
	         // returns false without matching.
	         String regular = "1[3,4,5,8]{1}\\d{9}"; 
	         Pattern p = Pattern.compile(regular);    
             Matcher m = null;    
             boolean b = false; 
           if(mobile!=null){  
                m = p.matcher(mobile);    
                b = m.matches();   
           }
          
            return b;
      }
	    
	    /**
	     * pass value
	     */
	    public static void sendBroad(Context mcontext,String msg,String stat){
	      	    final Intent intent = new Intent(); 
	        	// Receivers must register for this exact action string to get the "msg" and "stat"
	        	// extras.
	        	intent.setAction(BroastServiceNameShops); 
	        	intent.putExtra("msg", msg);
	        	intent.putExtra("stat", stat);
	        	mcontext.sendBroadcast(intent); 
	      }
	    
	    /**
	     * send sms
	     * @param PhoneNumber
	     * @param goodsname
	     * @param activity
	     */
	    public static void  SendSMS(String PhoneNumber,String goodsname,Activity activity){ 
	    	   // Appends the app's download URL string resource after a comma to the message body.
	    	   goodsname += "," + activity.getResources().getString(R.string.iq_download_url);
	            Uri uri = Uri.parse("smsto:"+PhoneNumber);              
	            Intent it = new Intent(Intent.ACTION_VIEW, uri);   
	            it.putExtra("sms_body", goodsname);   
	            // Sets the SMS MIME type together with the smsto URI, so messaging apps handle the
	            // intent with the number and body filled in.
	            it.setDataAndType(uri, "vnd.android-dir/mms-sms");   
	            activity.startActivity(it);   
	      }  
	    
	    public static void SendEmail(String file,String goodsname,Activity activity){
	    	goodsname += "," + activity.getResources().getString(R.string.iq_download_url);
	    	 Intent intent=new Intent(Intent.ACTION_SEND);  
	          String[] tos={""};  
	          String[] ccs={"support@mail.example"};  
	          intent.putExtra(Intent.EXTRA_EMAIL, tos);  
	          intent.putExtra(Intent.EXTRA_CC, ccs);  
	          intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.emailtitle));  
	          intent.putExtra(Intent.EXTRA_TEXT, goodsname);  
	          if(file!=null && file.length()>0){
	        	  Uri uri = Uri.parse("file://" + file);
	  	         intent.putExtra(Intent.EXTRA_STREAM, uri);  
	             intent.setType("image/jpeg");  
	          }
	         
	          activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.emailclient))); 
	    }
	    
	    /**
	     * pass value
	     */
	    public static void sendBroad(boolean flag,Activity  activity ){
	    	final Intent intent = new Intent(); 
	      	// Carries the boolean under "shopThreadFlag". Receivers registered for this action
	      	// read it there.
	      	intent.setAction(BroastServiceNameShopsThreadRun); 
	      	intent.putExtra("shopThreadFlag", flag);
	        activity.sendBroadcast(intent); 
    }
	    
	    /**
	     * release bitmap
	     * @param start
	     * @param end
	     * @param count
	     */
	    public static void releaseBitmap(int start, int end,int count){
	    	try{
		    	Utility.WriteLog(TAG, "current count:" + count + " release position:\u3000start" + start  +"end:" + end);
			    // Keeps positions start to end and frees the rest. With start 5, end 14 and count
			    // 30, positions 0–4 are freed here and 15–29 in freeBitmapFromIndex. Entries
			    // already recycled are skipped here and left in the map.
			    for(int t=0;t<start;t++){
			    	Bitmap delBitmap =  dataCache.get(t);
			    	if(delBitmap!=null && !delBitmap.isRecycled()){
			    		Utility.WriteLog(TAG, "release position:" + t);
			    		delBitmap.recycle();
				    	dataCache.remove(t);
			    	}
			    	 
			    	
			    }
			    // Any exception from either pass is logged and swallowed, so a failure stops the
			    // release partway through.
			    freeBitmapFromIndex(end,count);
		    
	    	}catch(Exception ex){
	    		 Utility.WriteLog(TAG, "release bitmap error:" + ex.toString());
	    	}
	    }
	    /**
	     * free be...
	     * @param end
	     * @param count
	     */
	    public static void freeBitmapFromIndex(int end,int count){
	    	// Frees positions end+1 up to count-1. It does not check isRecycled, and it removes
	    	// each non-null entry after recycling it.
	    	for(int t=end+1;t<count;t++){
		    	Bitmap delBitmap =  dataCache.get(t);
		    	if(delBitmap!=null){
			    	delBitmap.recycle();
			    	dataCache.remove(t);
			    	Utility.WriteLog(TAG, "release position:" + t);
		    	}
		    }
	    }
	    /**
	     *  释放内存
	     */
	    public static void  freeAllBitmap(){
	    	 Iterator<Bitmap> iterator = dataCache.values().iterator();
	    	 while (iterator.hasNext()) {
	    		   Bitmap delBitmap = iterator.next();
	    		   if(delBitmap!=null){
	    			   // Removes through the iterator, which avoids a
	    			   // ConcurrentModificationException. Null values are left in the map.
	    			   iterator.remove();
	    			   delBitmap.recycle();	
	    		   }
	    		 
	    	 }
	    }
	    /**
	     *  释放内存
	     */
	    public static void  freeAllBitmap_goodslistcellCache(){
	    	Iterator<goodslistBitmapCache> cacheIterator = goodslistcellCache.values().iterator();
	    	while (cacheIterator.hasNext()) {
	    		goodslistBitmapCache item = cacheIterator.next();
	    		if(item!=null){
	    		     // Recycles each cell's bitmaps that are not already recycled and clears that
	    		     // cell's map.
	    		     Iterator<Bitmap> bitmapIterator = item.dataCache.values().iterator();
	    		     while (bitmapIterator.hasNext()) {
	    		    	   Bitmap it = bitmapIterator.next();
	    			       if(it!=null && !it.isRecycled()){  
	    			    	   it.recycle();  
	    				   }
	    			       bitmapIterator.remove();
	    		     }
	    	    }
	    		// Drops every cell, null ones included, so goodslistcellCache is empty when the
	    		// loop ends.
	    		cacheIterator.remove();
	    	}
	    }
	    
	    /**
		 * 检测wifi是否已连接或正在连接
		 * @param context
		 * @return
		 */
		public static boolean CheckNetworkState(Context context){
			ConnectivityManager manager=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Reads only the Wi-Fi network info. Mobile data does not count, and CONNECTING counts
			// as connected.
			NetworkInfo.State wifi=manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			return wifi==NetworkInfo.State.CONNECTED||wifi==NetworkInfo.State.CONNECTING;
		}   
		
		public static int px2dip(Context context,float px){
			final float scale = context.getResources().getDisplayMetrics().density;
			// Divides by density and adds 0.5 so the int cast rounds to nearest. For example 100
			// px at density 1.5 gives 66.67 + 0.5, truncated to 67.
			return (int)(px/scale + 0.5f);
		}  
		
		/**
		 * 退出应用程序
		 * 
		 */
		public  void exitApp(final Activity activity) {
			new AlertDialog.Builder(activity)
					.setTitle(R.string.downTitle)
					.setIcon(R.drawable.logo)
					.setMessage(R.string.downExit)
					.setPositiveButton(R.string.downYes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Sets the result before finishing so a calling activity sees
									// RESULT_OK, then stops myService so it does not outlive the
									// exit.
									activity.setResult(Activity.RESULT_OK);
									activity.finish();
									activity.stopService(new Intent(activity,
											myService.class));// 销毁service
								}
							})
					.setNegativeButton(R.string.downNo,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
		}  
		
	public void  countPage(Context context,String currentPage,String prePage,String phoneid,String state,String ids){
		  try {
			   // The cast assumes the application object is a Global. Any exception is logged and
			   // no report is sent.
			   Global global = ((Global) context.getApplicationContext());
			   String globalPhoneId = global.getPhoneId();
			   PackageManager manager = context.getPackageManager();
		       PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
		       String ver = "AD" + info.versionName;
			   // Argument order must match the indexes the task reads. The Global's phone id goes
			   // to index 2 ("phoneid"), and the caller's phoneid goes to index 4 ("memo").
			   new countPage().execute(currentPage,prePage,globalPhoneId,state,phoneid,ver,ids);
		  } catch ( Exception e) {
			  Utility.WriteLog(TAG, "ex:" + e.toString());
		  }
		   
	}
	
	 /**
	  * Sends the page-visit report off the UI thread. Its result string is not used because no
	  * onPostExecute is shown.
	  */
	 class countPage extends AsyncTask<String, Integer, String> {
			
	        @Override
	        protected String doInBackground(String... params) {
	           String url = "http://" + subweb + "/phoneserver/" + "Pagecount" ;
	     	   PostData postData = new PostData();
	     	   String res = "";
			   try {
				    JSONObject  jsonobj = new JSONObject();
				    jsonobj.put("pagecode", params[0]);
		 			jsonobj.put("prepage", params[1]);
		 			jsonobj.put("phoneid",  params[2]);
		 			jsonobj.put("state",    params[3]);
		 			jsonobj.put("memo",     params[4]);
		 			jsonobj.put("ver",      params[5]);
		 			jsonobj.put("ids",      params[6]);
		 			// Adds the hourly key from getKey, which is "" when getKey failed.
		 			jsonobj.put("key", iq_common.getKey());
		 			res = postData.Post(jsonobj.toString(),url);
		 			Utility.WriteLog(TAG, "req:" + params[0]);
		 			Utility.WriteLog(TAG, "countpage:" + res);
			     } catch (Exception e) {
			     }
			     // Returns the server response, or "" when building or posting failed, since the
			     // catch is empty.
			     return res;
	    } 
	}
	 
	 /**
	  * Same output as getDateString.
	  */
	 public static String fomatDateString(Date dt){
		 SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		 return sf.format(dt);
	 }

	 public String getIDS(){
		  // Gives the current time as 14 digits to the second, in the same pattern str2Date
		  // parses.
		  SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
		  Date dt = new Date();
		  String s = sf.format(dt);
		  return s;
	 }
	 
	 
}

/*
 * Gathers static helpers that talk to the phone server with JSON POSTs, read its
 * flag/outresult/error replies, and load images through an SD-card cache. The request helpers
 * build a JSONObject carrying the shared key from iq_common, send it through PostData, and pass
 * the reply to parseArray or parseArrayFlag. Image loading names cached files by getMD5Str of the
 * path, downloads into a temporary directory before copying into the app directory, and scales
 * with decodeFile; GetImagesPath finds the same files later. Only the image-cache methods use
 * instance state, so they need a Common object, while everything else is called statically.
 */
package com.torveto.entity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.torveto.R;
import com.torveto.util.IOUtilsEx;
import com.torveto.util.PostData;
import com.torveto.util.Utility;
import com.torveto.util.iq_common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Common {
	private static String TAG = "common";
	/**
	 * Read only in GetImages after the download returns, where it produces a log line; the
	 * download and decode continue either way.
	 */
	public boolean _isDone=false;

	public Common(){
		
		
	}
	
	//打开浏览器,url 打开的地址
	public static void openBrower(String url,Context mcontext)
	{
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		mcontext.startActivity(intent);
	}
	
	//向服务器申请手机ID
	public static String GetPhoneId(String imei,String yys,String qudao  )
	{		
		// Stays null when anything throws before parsing, such as a network or JSON failure.
		// Otherwise it holds what parseArray yields: the outresult value, an "error:"-prefixed
		// message, or an empty string for an unparsable reply.
		String outresult=null;		
		// The ip field is always sent as an empty string.
		String ip="";
		String url="http://"+ iq_common.subweb +"/phoneserver/CreatePhoneID";
		try{
			
			String key=iq_common.getKey();
			JSONObject jsonObject=new JSONObject();
			jsonObject.put("imei", imei);
			jsonObject.put("yys", yys);
			jsonObject.put("qudao", qudao);
			jsonObject.put("ip", ip);
			jsonObject.put("key", key);
			String jsstr=jsonObject.toString(); 
			PostData postdata=new PostData();
			String resultstr=postdata.Post(jsstr, url);
			outresult=parseArray(resultstr);
			
		}
		catch(Exception ex){
			Utility.WriteLog(TAG, "get shoplist error:"+ex.toString() );
			
		}
		return outresult;			
		
	}
	
	
	/**
	 * Follows the same request pattern and return contract as GetPhoneId against the
	 * sendtaobaoflag endpoint; action is sent as a JSON number.
	 */
	public static String sendTaobaoAction(String phoneid,String shopid,String goodsid,int action,String taobaoid)
	{		
		String outresult=null;		
		String url="http://"+ iq_common.subweb +"/phoneserver/sendtaobaoflag";
		try{
			
			String key=iq_common.getKey();
			JSONObject jsonObject=new JSONObject();
			jsonObject.put("phoneid", phoneid);
			jsonObject.put("shopid", shopid);
			jsonObject.put("goodsid", goodsid);
			jsonObject.put("taobaoid", taobaoid);
			jsonObject.put("action", action);
			jsonObject.put("key", key);
			String jsstr=jsonObject.toString(); 
			PostData postdata=new PostData();
			String resultstr=postdata.Post(jsstr, url);
			outresult=parseArray(resultstr);
			
		}
		catch(Exception ex){
			Utility.WriteLog(TAG, "send taobao action error:"+ex.toString() );
			
		}
		return outresult;			
		
	}
	/**
	 * 
	 * @return 服务器的当前时间
	 */
	public static String getServerTime(){
		String re="";
		try{
			String url="http://"+iq_common.subweb+"/phoneserver/getServerTime";
			PostData postdata=new PostData();
			// Posts an empty body; an empty or null reply, a missing servertime field or any
			// exception all yield an empty string.
			String resultstr=postdata.Post("", url);
			if(resultstr!=null&&resultstr.length()>0){
				re= parseTime(resultstr);
			}
			return re;
		}catch(Exception e){
			e.printStackTrace();
		}
		return re;
	}
	public static boolean KeepConn(String phoneid ){
		boolean r=false;
		try{
			String url="http://"+iq_common.subweb+"/phoneserver/KeepConn";
			JSONObject jsonobject=new JSONObject();
			jsonobject.put("phoneid",phoneid);
			jsonobject.put("key", iq_common.getKey());
			PostData postdata=new PostData();
			String resut=postdata.Post(jsonobject.toString(),url);
			// A null reply throws here and is caught. So the result is false for a null reply, the
			// literal "error" reply, an unparsable reply or a false flag, and true only when the
			// server flag is true.
			if(!resut.equals("error")){
				r=parseArrayFlag(resut);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return r;
	}
	
	/**
	 * 返回 Md5 串中间16位的大写形式
	 *  参数：需计算的字符串
	 */
	
	public static String getMD5Str(String str)
	{
		MessageDigest messageDigest = null;

		try 
		{
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(str.getBytes("UTF-8"));
		} 
		catch (NoSuchAlgorithmException e) 
		{
			System.out.println("NoSuchAlgorithmException caught!");
			System.exit(-1);
		} catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}

		byte[] byteArray = messageDigest.digest();

		StringBuffer md5StrBuff = new StringBuffer();

		for (int i = 0; i < byteArray.length; i++) 
		{           
			// Pads single-digit bytes so each byte adds exactly two characters: 0x0A gives "0a",
			// not "a". The string is then always 32 characters, which the fixed substring offsets
			// below depend on.
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
			{
				md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
			}
			else
			{
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
			}
		}

		// Characters 8 to 23 are bytes 4 to 11 of the digest. Callers use the result as the cache
		// file name, so changing the slice or the case orphans every file already cached.
		return md5StrBuff.substring(8,24).toString().toUpperCase();
	}
	
	/**
	 * 获取背景图片的方法
	 * 参数：上下文对象，图片的id，这个父要在R文件中可以找到
	 */
		
	public static Bitmap readBitMap(Context context, int resId){
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores two bytes per pixel instead of four and drops alpha, so transparent
		// resources come out opaque.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		//获取资源图片
		InputStream is = context.getResources().openRawResource(resId);
		return BitmapFactory.decodeStream(is, null, opt);
	}		
		
	
	
	 /**
	  * Keyed by the full URL. Entries are added only in GetImages, and the soft references let the
	  * collector drop the drawables under memory pressure.
	  */
	 private Map<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
    
	 /**
	  * The largest wanted side handed to decodeFile. It scales only by powers of two, so results
	  * land near these sizes rather than being bounded by them.
	  */
	 private int smallSize=240;
	 private int bigSize=480;
	 /*****小图压缩到smallSize****/
    public Bitmap GetImages(String path,String subweb,Context context,boolean small,boolean isReload) { 
    	String url="http://"+subweb+"/"+path;
		// An empty subweb means path is already a complete URL.
		if(subweb.length()==0)
			url=path;
		Utility.WriteLog(TAG, "image url:"+url);
		// The cache name hashes path, not url, so the same path under different hosts shares one
		// file.
		String imgid=getMD5Str(path);
		String imgfilename=imgid+".jpg";
		
		Bitmap bitmap=null;
		boolean havesdcard=haveSDcard();
		FileOutputStream outstr =null;
		// Without a mounted SD card, or when isReload is set, the else branch fetches straight
		// from the network. That image is unscaled and the cache is neither read nor written.
		if(havesdcard&&!isReload){
			File file=new File(Utility.APP_DIR+imgfilename);
			File parent=file.getParentFile();
			if(!parent.exists()){
				parent.mkdirs();
			}
			String mediafile=Utility.APP_DIR_TMP+imgfilename;
			if(file.exists()){
				InputStream inputstream=null;
				try {
					
					inputstream = new FileInputStream(file);
					
					// A zero-length cached file counts as a failed earlier download: it is deleted
					// and the image is downloaded again below.
					if(inputstream.available()>0){
						Utility.WriteLog(TAG, "load image file from sd:"+file.getAbsoluteFile());
						if(small){
							return decodeFile(file, smallSize);
						}else
							return decodeFile(file, bigSize);
						
					}else{
					      
						file.delete();
					}
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				} finally {
					IOUtils.closeQuietly(inputstream);
				}
				
			}			
			
			
	        // Downloads go to a file in APP_DIR_TMP first and are copied into the cache only when
	        // non-empty, so an empty download never becomes a cache entry.
	        File tmpfilehandle=new File(mediafile);
			File tmpparent=tmpfilehandle.getParentFile();
			if(!tmpparent.exists())
				tmpparent.mkdirs();
			
			try{
				
			    outstr = new FileOutputStream(tmpfilehandle);
			    IOUtilsEx.copyUrl2(url, outstr);
			    
			    if(_isDone)
			    {
			    	Utility.WriteLog(TAG, "download is break down");
			    }
				if (tmpfilehandle.exists()) {
					InputStream is = new FileInputStream(tmpfilehandle);

					Utility.WriteLog(TAG, "image size:" + is.available());

					if (is.available() > 0) {
						OutputStream out = new FileOutputStream(file);
						IOUtils.copy(is, out);
						out.close();
						
						tmpfilehandle.delete();
					} else {
						// The empty temporary file is removed and the thread pauses one second. No
						// retry happens in this call, so the missing cache file leads to the nopic
						// placeholder below.
						Utility.WriteLog(TAG, "download image file error ,try again");
						tmpfilehandle.delete();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					is.close();
				}

				if (file.exists()) {
					if (small) {
						bitmap = decodeFile(file, smallSize);

					} else
						bitmap = decodeFile(file, bigSize);

					// Only the drawable goes into imageCache; the caller receives the Bitmap
					// itself.
					BitmapDrawable drawable = new BitmapDrawable(bitmap);
					imageCache.put(url, new SoftReference<Drawable>(drawable));

				}else{
					bitmap=Common.readBitMap(context, R.drawable.nopic);
				}
			    
			}catch(IOException ioe){
				ioe.printStackTrace();
				
			}
						
		}else{
			try {
				// Decoded at full size, because decodeFile needs a file; the result stays null
				// when the fetch fails.
				InputStream instr = PostData.fetch(url);
				bitmap = BitmapFactory.decodeStream(instr);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}	
       
        return bitmap;
    }
    
    /**
     * 
     * @param f  文件，一般是图片啦
     * @param size 图片宽高的最大值，超过时按2的幂缩小
     * @return 解码后的图片，失败时为null
     */
    private Bitmap decodeFile(File f,int size)
    {
    	FileInputStream fis = null;
    	
    	try
    	{
	        //Decode image size    
	    	BitmapFactory.Options o = new BitmapFactory.Options();
	    	// The first pass reads only the dimensions and allocates no pixels. That stream is
	    	// then spent, so a second stream is opened for the real decode.
	    	o.inJustDecodeBounds = true;
	    	fis = new FileInputStream(f);
	    	BitmapFactory.decodeStream(fis, null, o);
	    	fis.close();	    		    	
	    	
	    	int picMaxSize=size;
	    	
	    	int scale=1;
	    	Utility.WriteLog(TAG, "szie:"+size+"option height:"+o.outHeight+" option width:"+o.outWidth);
	    	
	    	 // The exponent is log2(largest side / size) rounded to the nearest integer. Example:
	    	 // size 240 and a 1000x600 image give log2(4.17) = 2.06, rounded to 2, so scale is 4
	    	 // and the bitmap is 250x150. Rounding can leave a side above size, and images within
	    	 // the limit keep scale 1.
	    	 if (o.outHeight > picMaxSize || o.outWidth > picMaxSize) {
	    		 scale = (int)Math.pow(2, (int) Math.round(Math.log(picMaxSize / 
	    	           (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
	    	    }
	    	
	        //Decode with inSampleSize
		    BitmapFactory.Options o2 = new BitmapFactory.Options();
		    o2.inSampleSize = scale;
		    fis = new FileInputStream(f);
		    Utility.WriteLog(TAG, fis.available()+" pic scale"+scale);
		    return BitmapFactory.decodeStream(fis, null, o2);    		
	    	      
    	} catch(Exception e) {
    		// Any exception in either pass becomes a null result instead of propagating.
    		return null;
    	} finally {
    		try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }
    
    /** 
     * 获取sd卡中已缓存图片的路径，没有时返回空串
     * @param path 
     * @return 
    */  
    public static String GetImagesPath(String path,Context context ) { 
		// Uses the same MD5-of-path naming as GetImages, so it finds images cached there.
		String imgid=getMD5Str(path);
		String imgfilename=imgid+".jpg";
		
		boolean havesdcard=haveSDcard();
		String result="";
		if(havesdcard){
			File file=new File(Utility.APP_DIR+imgfilename);
			File parent=file.getParentFile();
			if(!parent.exists()){
				// Creates the cache directory as a side effect, even when nothing is found.
				parent.mkdirs();
			}
			
			if(file.exists()){
				InputStream inputstream=null;
				try {
					inputstream = new FileInputStream(file);
					
					// A zero-length file is deleted and reported as absent, matching GetImages,
					// which then downloads it again.
					if(inputstream.available()>0){
						Utility.WriteLog(TAG, "load image file from sd:"+file.getAbsoluteFile());
						result=Utility.APP_DIR+imgfilename;
					}else{
						
						file.delete();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					IOUtils.closeQuietly(inputstream);
				}
				
			}
			
		}
		return result;
    }
    public static boolean haveSDcard(){
    	// Only a read-write mount counts; a read-only card reports a different state and is
    	// treated as absent.
    	return Environment.getExternalStorageState().equals(
    	                Environment.MEDIA_MOUNTED);
    	
    }
    
    /** 
     * 从网络获图片 
     * @param path 
     * @param subweb 
     * @return 
     */  
	public static InputStream GetImages_nofileCache(String path,String subweb) { 
        
		// Unlike GetImages, this never checks for an empty subweb. It returns null when the fetch
		// fails, and the caller owns and must close the returned stream.
		String url="http://"+subweb+"/"+path;
		InputStream instr=null;
		try {
			instr = PostData.fetch(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
        return instr;
    }  
    
    public static result parseToUpdate(String jsonStr){
        result res=new result();
        try 
		{
			JSONObject jsonobject=new JSONObject(jsonStr);
			// A true flag means the reply carries resule, softversionname and url; resule goes to
			// outresult and the version name to msg. A false flag fills only error.
			boolean flag=jsonobject.getBoolean("flag");
			res.flag=flag;
			if(flag){
				int reresult= 										
				jsonobject.getInt("resule");
				String softversionname=jsonobject.getString("softversionname");
				String url=jsonobject.getString("url");
				
				res.outresult=reresult;
				res.msg=softversionname;
				res.url=url;
			}else{
				String error=jsonobject.getString("error");
				res.error=error;
			}
			
			
		}catch (JSONException e) 
        {
            e.printStackTrace();
            // Malformed JSON or any missing field gives callers null, so they must check before
            // reading flag.
            res=null;
        }
    	
    	return res;
    }
    
    public static String  parseTime(String jsonStr){
    	String time = "";
		try {
			JSONObject jsonObject=new JSONObject(jsonStr);
			time=jsonObject.getString("servertime");
		} catch (JSONException e) {
			e.printStackTrace();
			
		}
    	return time;
    }
    
    public static boolean parseArrayFlag( String jsonStr){
    	boolean s=false;
    	try{
    		JSONObject jsonObject=new JSONObject(jsonStr);
    		s=jsonObject.getBoolean("flag");
    		
    	}catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	return s;
    }
    public static String parseArray( String jsonStr){
    	String result="";
     
    	 try{
    		JSONObject jsonobject=new JSONObject(jsonStr);
    		Utility.WriteLog(TAG, "jsonobject:"+jsonobject.toString());
 			// This is the reply contract shared by the request helpers.
 			// {"flag":true,"outresult":"7"} returns "7" and {"flag":false,"error":"busy"} returns
 			// "error:busy". Anything unparsable or missing a field returns an empty string.
 			boolean flag=jsonobject.getBoolean("flag");
 			if(flag){
 				result=jsonobject.getString("outresult");				
 				
 			}else{
 				String error=jsonobject.getString("error");
 				
 				result="error:"+error;
 			}
 			
 			
 		}catch (JSONException e) 
         {
 			Utility.WriteLog(TAG, "Error");
 			result="";
         }
    	
    	
    	return result;
    }
    
    public static String qq_AddShare(Bundle parameter,String appid,String accessToken,String _openid)
			throws UnsupportedEncodingException {
		String requestUrl = iq_common.qqWeb + "/share/add_share";
		// Each free-text field is URL-encoded for the form body; type is inserted raw, so it must
		// already be form-safe.
		String title=URLEncoder.encode(parameter.getString("title"),"utf-8");
		String url= URLEncoder.encode(parameter.getString("url"),"utf-8");
		String comment=URLEncoder.encode(parameter.getString("comment"),"utf-8");
		String summary=URLEncoder.encode(parameter.getString("summary"),"utf-8");
		String images=URLEncoder.encode(parameter.getString("images"),"utf-8");
		String type=parameter.getString("type");
		String oauth_consumer_key = appid;
		String access_token = accessToken;
		String openid = _openid;
		String formate="json";
		// Builds a form-style body ending in a trailing ampersand; the parameter named formate is
		// sent as spelled.
		String  postString = "access_token=" + access_token + "&openid=" + openid
				+ "&oauth_consumer_key=" + oauth_consumer_key
				+"&title="+title+"&url="+url+"&comment="+comment+"&summary="+summary
			    +"&images="+images+"&type="+type
				+"&formate="+formate+"&";

		// 请求串含access_token，日志中只记录请求地址
		Utility.WriteLog(TAG, "qq req:"+requestUrl);
		
		PostData postdata=new PostData();
		String res=null;
		// Returns the raw response body unparsed; the caller interprets the reply.
		res= postdata.postRequest(postString, requestUrl);
		Utility.WriteLog(TAG, "qq res:"+res);
		return res;
	}
    
}

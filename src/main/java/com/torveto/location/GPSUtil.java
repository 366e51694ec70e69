/*
 * Corrects a coordinate by asking a web service for a pixel offset and applying it in Web Mercator
 * pixel space at zoom 18. adjustLoction chains the four converters: it goes from degrees to
 * pixels, adds the offsets, then converts back to degrees.
 */
package com.torveto.location;

import com.torveto.util.PostData;
import com.torveto.util.SyncHttp;
import com.torveto.util.Utility;

public class GPSUtil {
    static String TAG="GPSUtil";

    static final String BASE_URL="http://www.mapdigit.com/guidebeemap/offsetinchina.php";
  
    //偏移以后坐标计算方法
    //请求地址 http://www.mapdigit.com/guidebeemap/offsetinchina.php?lng=%f&lat=%f
    public static GPSInfo adjustLoction(double lat,double lng){
    	GPSInfo gps=null;
 		String  url = BASE_URL+"?"+"lng="+String.valueOf(lng)+"&lat="+String.valueOf(lat);
 		Utility.WriteLog(TAG, "adjustlocation "+url);
 		try{
		    new SyncHttp();
		    String retstr=PostData.getHtml(url, "", false, "uft-8");
		    Utility.WriteLog(TAG, "get resp :"+retstr);

		    if(retstr!=null){
		    // The reply must be two numbers with longitude first, split by a comma. With no comma,
		    // or one at position 0, the result stays null. Example: a reply of 12,-30 adds 12 to x
		    // and -30 to y.
		    int indexSep=retstr.indexOf(",");
		     if(indexSep>0){
		    	 double x=lonToPixel(lng, 18);
		    	 double y=latToPixel(lat, 18);
		    	 String slong=retstr.substring(0,indexSep).trim();
		    	 String slat=retstr.substring(indexSep+1).trim();
		    	 double lng_pixel=x+Double.valueOf(slong);
		    	 double lat_pixel=y+Double.valueOf(slat);
		    	 Double lngd=pixelToLon(lng_pixel, 18);
		    	 Double latd=pixelToLat(lat_pixel, 18);
		    	 gps=new GPSInfo(lngd, latd);
		    	 Utility.WriteLog(TAG, "adjustLoction"+gps._lat+"-"+gps._lng);
		     }
		    }
 		}catch(Exception ex){
 			Utility.WriteLog(TAG, "gps adjustLoction error"+ex.toString());
 			ex.printStackTrace();
 		}
 		return gps;
    }
	public static double latToPixel(double lat,int zoom) {
        double sinFromLat = Math.sin(lat * Math.PI / 180.0);
        double ee = (1.0 + sinFromLat) / (1.0 - sinFromLat);
        double mercN = Math.log(ee);
        // At zoom 18, 128 << 18 is 33554432, half the map width, so latitude 0 maps to y =
        // 33554432. This int shift stays in range only for zoom up to 23.
        double y = (128 << zoom) * (1.0 - mercN / (2.0 * Math.PI));
        return y;
	}

	public static double lonToPixel(double lon,int zoom) {
        // At zoom 18, longitude -180 gives x = 0 and longitude 0 gives 33554432.
        double x = (256L << zoom) * (180.0 + lon) / 360.0;
        return x;
	}
	
	public static double pixelToLat(double y,int zoom) {
		    double tt = (1.0 - y/(128 << zoom))*(2 * Math.PI);
		    // This equals tanh(tt/2), undoing the log in latToPixel, so asin recovers the
		    // latitude.
		    double ss = (Math.pow(Math.E,tt) - 1.0) / (Math.pow(Math.E,tt) + 1.0);
	        double arcSin= Math.asin(ss);
	        double lat = arcSin * 180.0 / Math.PI;
	        return lat;
	}

	public static double pixelToLon(double x,int zoom) {
	    double lon = (x * 360.0) / (256L << zoom) - 180.0;
	    return lon;
	}

}

/*
 * Turns a latitude/longitude pair into an address string over HTTP. getAddress fetches JSON from
 * iq_common.mapsWeb, cleans the body, parses it and lets converJsonAddress join the address
 * component names. geocodeAddr is a separate path that reads a one-line comma-separated reply from
 * a fixed host. Both log and swallow errors, returning null or an empty string rather than
 * throwing.
 */
package com.torveto.location;

import com.torveto.util.Utility;
import com.torveto.util.iq_common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressGetter  {
	private static String TAG="addressgetter";
	/**
	 * Both timeouts are in milliseconds, thirty seconds each, one for connecting and one for
	 * waiting on data.
	 */
	public static final int CONNECTION_TIMEOUT = 30000;
	public static final int SO_TIMEOUT = 30000;
	/**
	 * %s is iq_common.mapsWeb; %f writes each coordinate with six decimal places, with a point
	 * whatever the default locale.
	 */
	static final String BASE_URL="%s/maps/api/geocode/json?latlng=%f,%f&sensor=true&language=zh_Hans";
	public static String getAddress(double lat,double lng){
		String url=String.format(Locale.US, BASE_URL, iq_common.mapsWeb, lat,lng);
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);

		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		String responseData="";
		try {
			HttpResponse response = httpClient.execute(new HttpGet(url));
			HttpEntity entity = response.getEntity();

			if (entity != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						entity.getContent()));

				String line = null;
				while ((line = reader.readLine()) != null) {
					responseData +=line; 
				}
				reader.close();
			}
		} catch (Exception e) {
			if (e.getMessage() != null) {
				Utility.WriteLog(TAG, e.getMessage());
			} else {
				Utility.WriteLog(TAG, "Hava a exeception");
			}
			e.printStackTrace();
		} finally {
			// Shutting down in finally releases the connection whether the request succeeded or
			// failed.
			httpClient.getConnectionManager().shutdown();
		}
		String conAddress=null;
		// An empty body, including one left empty by a failed request, gives null.
		if(responseData.length()==0) return conAddress;
		int nullindex=responseData.indexOf("null");
		// Only a body that starts with null is cleaned, but replace then removes every occurrence
		// of null in it.
		if(nullindex==0){
			responseData=responseData.replace("null", "");
		}
		Utility.WriteLog(TAG, "responseData:"+responseData);
		JSONObject json=null;
		try{
			json=new JSONObject(responseData);
		}catch(JSONException e){
			e.printStackTrace();
			return null;
		}
		conAddress=converJsonAddress(json);
		return conAddress;
	}
	private static String converJsonAddress(JSONObject json){
		String res="";
		try{
			try{
				if(json!=null){
					JSONObject json_obj=json.getJSONArray("results").getJSONObject(0);
					JSONArray jsonarray_list=json_obj.getJSONArray("address_components");
					// Walks from the third-last component down to index 1, so the first and the
					// last two are skipped and the rest are joined with no separator. Example: six
					// components give indices 3, 2, 1; fewer than four give an empty string.
					for(int i=jsonarray_list.length()-3;i>0;i--){
						JSONObject json_b=jsonarray_list.getJSONObject(i);
						res+=json_b.getString("long_name").toString();
						Utility.WriteLog(TAG, "address group "+res);
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}catch(Throwable e){
		}
		// Any failure, such as an empty results array, returns whatever was joined before it.
		return res;
	}
	public static String geocodeAddr(Double latitude, Double longitude) {
		String addr = ""; 
	    // 地址解析   
	    String url = String.format(Locale.US, "http://ditu.google.cn/maps/geo?output=csv&key=abcdef&hl=zh-CN&q=%f,%f",   
	            latitude, longitude);   

	    URL myURL = null;
		try {
			myURL = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		
		URLConnection httpsConn = null;
		try {
			   httpsConn = myURL.openConnection();   
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}   
			
	    if (httpsConn != null) {   
	        InputStreamReader insr = null;
			try {
				insr = new InputStreamReader(httpsConn.getInputStream());
				 BufferedReader br = new BufferedReader(insr);   
		            String data = br.readLine();   
		            if (data != null) {   
		                String[] retList = data.split(",");   
		                // The first field must be 200 and at least three fields must be present.
		                // The third field is taken as the address; otherwise addr stays empty.
		                if (retList.length > 2 && ("200".equals(retList[0]))) {   
		                    addr = retList[2];   
		                }   
		            }   
		            insr.close();   
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}         
	    }  	
	    
	    // A lookup without a match returns an empty string, while URL, connection or read failures
	    // return null.
	    addr = addr.replace("\"", "");   
		return addr;   
	}
}

/*
 * Fetches push messages for a phone from the server and turns the JSON reply into pushmsg objects.
 * getList builds the request body, posts it through PostData and hands the raw reply to
 * parseArray, which does all field mapping. Only fields present in the reply are filled; _id,
 * wasRead and pager keep their defaults.
 */
package com.torveto.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.torveto.util.PostData;
import com.torveto.util.Utility;
import com.torveto.util.iq_common;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class pushmsg implements Parcelable {
	private static String TAG="pushmsg";

	public pushmsg(){
	}

	public long  _id=0;
	public String pushid="";
	public String url="";
	public String datetime="";//系统时间
	public String webuser="";//用户
	public String msg="";
	public int  flag=0;//推送标志
	public int  ptype=0;//推送类型
	public int wasRead=0;//app端显示先关;
	public Pager pager;
	
	/**
	 * 从服务器获取推送消息
	 * @param phoneid
	 * @param date
	 * @return
	 */
	public static ArrayList<pushmsg> getList(String phoneid,String date){
		// Stays null if any step below throws. Callers therefore get null on a network or encoding
		// failure, and an empty list when the server answers with nothing usable.
		ArrayList<pushmsg> doclist = null;
		
		String url = "http://"+iq_common.subweb + "/phoneserver/getPush";
		try{
			String key=iq_common.getKey();
			JSONObject jsonObject=new JSONObject();
			jsonObject.put("phoneid", phoneid);
			jsonObject.put("date", date);
			// The request is fixed to the first page, ten messages long.
			jsonObject.put("pagenumber", 1);
			jsonObject.put("pagesize", 10);
			jsonObject.put("key", key);

			String jsstr=jsonObject.toString();
			PostData postdata=new PostData();
			String result = postdata.Post(jsstr, url);
			doclist=parseArray(result);

		}catch(Exception ex){
		
			Utility.WriteLog(TAG, "get list error:"+ex.toString());
			
		}
		return doclist;
	}

	public static ArrayList<pushmsg> parseArray(String jsonStr){
		ArrayList<pushmsg> list=new ArrayList<pushmsg>();
		Utility.WriteLog(TAG, "xt-json"+jsonStr);
		 try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			// The reply must be an object with a boolean flag. When the flag is false, pushs is
			// not read and the list comes back empty; malformed text or a missing flag also gives
			// an empty list.
			boolean flag= jsonObject.getBoolean("flag");
			if(flag){
				JSONArray jsonArray=jsonObject.getJSONArray("pushs");
				// The try wraps the whole loop, so a bad entry ends parsing there, keeping the
				// messages read before it.
				for(int i=0;i<jsonArray.length();i++)
				{
					JSONObject jsonObject2=(JSONObject) jsonArray.opt(i);
					pushmsg doc=new pushmsg();	
					doc.datetime=jsonObject2.getString("datetime");
					doc.flag=jsonObject2.getInt("flag");
					doc.ptype=jsonObject2.getInt("ptype");
					doc.pushid=jsonObject2.getString("pushid");
					doc.url=jsonObject2.getString("url");
					doc.msg=jsonObject2.getString("msg");
					doc.webuser=jsonObject2.getString("webuser");

					list.add(doc);
				}
			}
			
		 } catch (JSONException e) {
			 Utility.WriteLog(TAG, "xt-json"+e.toString());
			e.printStackTrace();
		}
		return list;
	}

	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}


}

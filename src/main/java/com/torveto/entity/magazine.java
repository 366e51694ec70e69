/*
 * Loads project listings and the contents of one project from the phoneserver and turns each reply
 * into magazine objects. The two Get methods post a page request with the shared key through
 * PostData and pass the reply to the matching parser: parseArrayHead fills the name, id, image and
 * time fields, and parseArrayContent fills the image, item id and url fields. Both parsers attach
 * to every entry a Pager parsed from the whole reply.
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

public class magazine implements Parcelable{
	public static String TAG="magazine";
	public String projectid="";
	public String projectname="";
	public String imageurl="";
	public String url="";
	public String uptime="";
	public String taobaoid="";
	public Pager pager;
/**
 * pageNumber and pageSize go into the request as JSON numbers. The method returns null if the
 * request fails, or else the parsed list.
 */
public static ArrayList<magazine> GetMagazineHeadList(int pageNumber,int pageSize)
	{
		ArrayList<magazine> docset=null;
	
		String url="http://" + iq_common.subweb+"/phoneserver/getProjectList";
		try {
			String key = iq_common.getKey();
			JSONObject object = new JSONObject();
			object.put("pagenumber", pageNumber);	
			object.put("pagesize", pageSize);	
			
			object.put("key", key);
			String jsstr = object.toString();
			
				PostData postdata = new PostData();
				docset=magazine.parseArrayHead(postdata.Post(jsstr, url));

		} catch (Exception ex) {
			Utility.WriteLog(TAG,"get  Advertising error:"+ex.toString());
			docset = null;
		}
		return docset;
	}
/**
 * The page size is always iq_common.pageSizeSmall here, and projectID selects the project. The
 * method returns null when the request throws.
 */
public static ArrayList<magazine> GetMagazineContentList(int pageNumber,String projectID)
{
	ArrayList<magazine> docset=null;
	
	String url="http://" + iq_common.subweb+"/phoneserver/getProjectById";
	try {
		String key = iq_common.getKey();
		JSONObject object = new JSONObject();
		object.put("pagenumber", pageNumber);	
		object.put("pagesize", iq_common.pageSizeSmall);	
		object.put("projectid", projectID);
		object.put("key", key);
		String jsstr = object.toString();
		
			PostData postdata = new PostData();
			docset=magazine.parseArrayContent(postdata.Post(jsstr, url));

	} catch (Exception ex) {
		Utility.WriteLog(TAG,"get  Advertising error:"+ex.toString());
		docset = null;
	}
	return docset;
}
/**
 * A false flag or an immediate JSONException gives an empty list, and an exception part way
 * through keeps the entries added before it.
 */
public  static ArrayList<magazine> parseArrayHead(String JsonStr) {
	ArrayList<magazine> beans = new ArrayList<magazine>();
	Utility.WriteLog(TAG, "xt-json"+JsonStr);
	try {
		JSONObject jsonobject = new JSONObject(JsonStr);
		boolean flag=jsonobject.getBoolean("flag");
		if(flag)
		{ 	JSONArray jsonarray = jsonobject.getJSONArray("list");
	

			for (int i = 0; i < jsonarray.length(); i++) {
				JSONObject json = (JSONObject) jsonarray.opt(i);
				magazine doc=new magazine();
				doc.projectname=json.getString("projectname");
				doc.projectid=json.getString("projectid");
				doc.imageurl=json.getString("imageurl");
				doc.uptime=json.getString("uptime");
				// The paging data is read from the entire reply string, not from this element, and
				// the reply is parsed again for each entry.
				doc.pager=Pager.parseArray(JsonStr);
				beans.add(doc);
			}
			}
	} catch (JSONException e) {
		Utility.WriteLog(TAG, "xt-json"+e.toString());
		e.printStackTrace();
	}

	return beans;
}
/**
 * Only imageurl, taobaoid and url are read from each element, so projectid, projectname and uptime
 * stay "". A JSONException part way through keeps the entries added before it.
 */
public static ArrayList<magazine> parseArrayContent(String JsonStr) {
	ArrayList<magazine> beans = new ArrayList<magazine>();
	Utility.WriteLog(TAG, "xt-json"+JsonStr);
	try {
		JSONObject jsonobject = new JSONObject(JsonStr);
		boolean flag=jsonobject.getBoolean("flag");
		if(flag)
		{ 	JSONArray jsonarray = jsonobject.getJSONArray("list");
	

			for (int i = 0; i < jsonarray.length(); i++) {
				JSONObject json = (JSONObject) jsonarray.opt(i);
				magazine doc=new magazine();
				doc.imageurl=json.getString("imageurl");
				doc.taobaoid=json.getString("taobaoid");
				doc.url=json.getString("url");
				doc.pager=Pager.parseArray(JsonStr);
				beans.add(doc);
			}
			}
	} catch (JSONException e) {
		Utility.WriteLog(TAG, "xt-json"+e.toString());
		e.printStackTrace();
	}
	return beans;
}
@Override
public int describeContents() {
	return 0;
}
@Override
public void writeToParcel(Parcel dest, int flags) {
	
}
}

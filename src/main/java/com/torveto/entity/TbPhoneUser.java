/*
 * Holds a phone user's profile and wraps the phoneserver calls for registering, logging in,
 * updating, changing the password, fetching a user, fetching the memberscode url and saving
 * favourite shops. Each call builds a JSON request with a "key" field, posts it with PostData to a
 * path under iq_common.subweb, and passes the reply to a parser: Common.parseArray for string
 * results, parseArray for a user and parseArrayInvent for a result. Register, update and
 * AddFaveShops derive the key from the current hour through iqsecurt, and the other calls take
 * iq_common.getKey(). Failures come back as "error:" strings, null or 0 rather than as exceptions.
 */
package com.torveto.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.torveto.util.PostData;
import com.torveto.util.Utility;
import com.torveto.util.iq_common;
import com.torveto.util.iqsecurt;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TbPhoneUser implements Parcelable{
	 public static String TAG="TBPhoneUser";
	 public String phoneuserid = "";
	 public String phoneid = "";
	 public String password="";
	 public String username="";
	 public String name="";
	 public String mobile="";
	 public String memo="";
	public String imei="";
	public String email="";
	/**
	 * Sent to the server under "sex" and read back from "sex" in parseArray.
	 */
	public String getder="";
public String Imageurl="";
public String age="";
/**
 * Filled from the reply key "lv" in parseArray.
 */
public int level=0;
public int totalintegral=0;
public int exp=0;
	
public int getLevel() {
	return level;
}
public void setLevel(int level) {
	this.level = level;
}
public int getTotalintegral() {
	return totalintegral;
}
public void setTotalintegral(int totalintegral) {
	this.totalintegral = totalintegral;
}
public int getExp() {
	return exp;
}
public void setExp(int exp) {
	this.exp = exp;
}

	public String getAge() {
	return age;
}
public void setAge(String age) {
	this.age = age;
}
	public String getGetder() {

	return getder;
}
public void setGetder(String getder) {

	this.getder = getder;
}
	public String getImageurl() {
		return Imageurl;	
	}
	public void setImageurl(String imageurl) {
		Imageurl = imageurl;
	}
	public String getPhoneid() {
		return phoneid;
	}
	public void setPhoneid(String phoneid) {
		this.phoneid = phoneid;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getPhoneuserid() {
		return phoneuserid;
	}
	public void setPhoneuserid(String phoneuserid) {
		this.phoneuserid = phoneuserid;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getMemo() {
		return memo;
	}
	public void setMemo(String memo) {
		this.memo = memo;
	}
	public String getImei() {
		return imei;
	}
	public void setImei(String imei) {
		this.imei = imei;
	}
	/**
	 * 注册用户
	*/
	public static String Register_TbPhoneUser(String subWeb,TbPhoneUser user) {
		// The pattern stops at the hour, so every call made within the same hour encrypts the same
		// string and sends the same key.
		SimpleDateFormat smdate = new SimpleDateFormat("yyyy-MM-dd HH");
		String ret = "";
		Date date = new Date();
		String da = smdate.format(date);
		try {
		
			// the key is the encrypted current date and hour
			iqsecurt iq = new iqsecurt();
			String key = iq.getEncryptData(da);

			String url = "http://" + iq_common.subweb
					+ "/phoneserver/register_TbPhoneUser";
			JSONObject object = new JSONObject();
			object.put("imei", user.imei);
			object.put("mobile", user.mobile);
			object.put("phoneid", user.phoneid);
			object.put("name", user.name);
			object.put("username", user.username);
			object.put("email", user.email);
			object.put("memo", user.memo);
			object.put("password", user.password);
			object.put("phoneid", user.phoneid);
			object.put("age", user.age);
			// The server name is "sex", the same key parseArray reads back into getder.
			object.put("sex", user.getder);
			object.put("key", key);
			String jsstr = object.toString();
			PostData postdata = new PostData();
	        // Common.parseArray turns the reply into the returned string. An exception instead
	        // yields "error:" plus the exception text, the prefix that AddFaveShops checks for.
	        ret = Common.parseArray(postdata.Post(jsstr, url));
	     
		} catch (Exception ex) {
			ret="error:"+ex.toString();
		}
	
		return ret;
	}	
	public static String PhoneLogin(String username,String password,String memo,String imei,String phoneid)
	{	String ret = "";
	 String url = "http://" + iq_common.subweb
				+ "/phoneserver/Phone_Login";
		try {
			String key = iq_common.getKey();	
			JSONObject object = new JSONObject();
			object.put("username", username);
			object.put("password", password);
			object.put("phoneid", phoneid);
			object.put("key", key);
			String jsstr = object.toString();
			PostData postdata = new PostData();
			ret = Common.parseArray(postdata.Post(jsstr, url));
		} catch (Exception ex) {
			ret="error:"+ex.toString();
		}
		return ret;
	}
	/**
	 * Returns null when posting throws or parseArrayInvent cannot parse the reply. Otherwise the
	 * result's flag tells whether msg holds the reply's "url" or error holds its "error" text.
	 */
	public static result getInventUrl(String phoneid) {

		String url = "http://"
		+ iq_common.subweb + "/phoneserver/memberscode";
       result r=null;
		try{
			String key = iq_common.getKey();
			JSONObject object = new JSONObject();
			object.put("phoneid", phoneid);
			object.put("key", key);
			String jsstr = object.toString();
			PostData postdata = new PostData();
		    r=parseArrayInvent(postdata.Post(jsstr, url));
	}catch(Exception ex)
	{
		Utility.WriteLog(TAG, "error:"+ex.toString());
	}
	return r;
	}	
	
	/**
	* 修改用户信息
	*/
	public static String update_TbPhoneUser(String subWeb,TbPhoneUser user) {
	// The user is identified by phoneuserid here. Only the fields put below are sent, so age, sex
	// and memo are not carried by this call.
	String ret = "";
	String url = "http://" + iq_common.subweb
			+ "/phoneserver/update_TbPhoneUser";
	SimpleDateFormat smdate = new SimpleDateFormat("yyyy-MM-dd HH");

	Date date = new Date();
	String da = smdate.format(date);
	try {
		iqsecurt iq = new iqsecurt();
		String key = iq.getEncryptData(da);
	
		JSONObject object = new JSONObject();
		object.put("imei", user.imei);
		object.put("mobile", user.mobile);
		object.put("name", user.name);
		object.put("username", user.username);
		object.put("email", user.email);
		object.put("password", user.password);
		object.put("phoneuserid", user.phoneuserid);
		object.put("key", key);
		String jsstr = object.toString();
		PostData postdata = new PostData();
		ret = Common.parseArray(postdata.Post(jsstr, url));
	} catch (Exception ex) {
		ret="error:"+ex.toString();
	}
	return ret;
	}
	/**
	 * The result is created before any field is read, but any JSONException, including a missing
	 * "url" or "error", resets it to null, so callers never see a half-filled result.
	 */
	public static result parseArrayInvent(String JsonStr) {
		result retObject = null;
		try {
			JSONObject jsonobject = new JSONObject(JsonStr);
			retObject = new result();
			boolean flag=jsonobject.getBoolean("flag");
			retObject.flag=flag;
			if(flag)
			{
				retObject.msg=jsonobject.getString("url");

			}
			else
			{
				retObject.error=jsonobject.getString("error");

			}

		} catch (JSONException e) {

			e.printStackTrace();
			retObject = null;
		}
		return retObject;
	}
/**
 * 修改登录密码

		 * @param    oldPwd原登录密码
		 * @param    newPwd新登录密码
         */
 public static String ModifyPwd_TbPhoneUser(String subWeb,String phoneuserid,String oldPwd,String newPwd) {
	 // The password change is sent under "oldpassword" and "newpassword" next to phoneuserid. The
	 // reply string comes from Common.parseArray, or is "error:" plus the exception text.
	 String url = "http://"
				+ iq_common.subweb + "/phoneserver/modifyPwd_TbPhoneUser";
     String result="";
	 try {
		String key = iq_common.getKey();
		JSONObject object = new JSONObject();
		object.put("oldpassword", oldPwd);
		object.put("newpassword", newPwd);
		object.put("phoneuserid", phoneuserid);
		object.put("key", key);
		
		String jsstr = object.toString();
		PostData postdata = new PostData();
		result=Common.parseArray(postdata.Post(jsstr, url));
	 } catch (Exception ex) {
		result="error:"+ex.toString();
	 }
	 return result;
}

	/**
	 * 根据phoneuserid得到一个用户的对象

	        * @param    phoneUserId用户ID
	        */
	 public static TbPhoneUser GetUser(String phoneUserId ) {
		 // Stays null when the post throws, because that exception is swallowed, and also when
		 // parseArray rejects the reply.
		 TbPhoneUser user=null;
	
		 String url = "http://"
					+ iq_common.subweb + "/phoneserver/get_TbPhoneUser";
		 try {
			String key = iq_common.getKey();
			JSONObject object = new JSONObject();
			object.put("phoneuserid", phoneUserId);
			object.put("key", key);
			
			String jsstr = object.toString();
			PostData postdata = new PostData();
			// Resolves to this class's parseArray, which builds a TbPhoneUser from the reply
			// string.
			user= parseArray(postdata.Post(jsstr, url));
		 } catch (Exception ex) {
		 }
     

		 return user;
 }
	 /**
		* 解析用户对象的数据
		    * @param    jsonStr JSON字符串
		    * @return   TbPhoneUser 用户对象，失败时为null
		    */
		    public static TbPhoneUser parseArray(String jsonStr) {
		        // Every key read below must be present, because getString and getInt throw on a
		        // missing key and the catch then returns null. For example, a reply with flag true
		        // but no "lv" gives null. password and phoneid are never filled and stay "".
		        TbPhoneUser doc = new TbPhoneUser();
	        try {
		            JSONObject job = new JSONObject(jsonStr);
		            boolean flag = job.getBoolean("flag");
		            if (flag) {
		                JSONArray myArray = job.getJSONArray("phoneuser");
		                // Only the first element of "phoneuser" is used. On an empty array opt(0)
		                // returns null, so the next getString throws and the method returns null.
		                JSONObject json = (JSONObject) myArray.opt(0);
		                doc.email = json.getString("email");
		                doc.imei = json.getString("imei");
		                doc.mobile = json.getString("mobile");
		                doc.name = json.getString("name");
		                doc.memo = json.getString("memo");
		                doc.phoneuserid = json.getString("phoneuserid");
		                // The server's field name is "phoneusername", which is stored in username.
		                doc.username = json.getString("phoneusername");
		                doc.age = json.getString("age");
		                doc.getder = json.getString("sex");
		                doc.level=json.getInt("lv");
		                doc.exp=json.getInt("exp");
		                doc.totalintegral=json.getInt("totalintegral");
		                

		            } else {
		                doc = null;
		            }

		        } catch (Exception ex) {
		            Utility.WriteLog(TAG, "tbphonouser json error is:" + ex.toString());
		              doc = null;
		        }
		        return doc;
		    }   
		    
	/**
	 * Returns the integer reply from members_myCollections, or 0 otherwise. A reply of "3" gives
	 * 3, an "error:" reply leaves 0, and a non-numeric reply throws NumberFormatException, which
	 * the catch turns into 0.
	 */
	public static int AddFaveShops(String phoneuserid,String type,JSONArray updatelistJson)
	{  int i=0;
	 
	       
	       try {
	    	   SimpleDateFormat smdate = new SimpleDateFormat("yyyy-MM-dd HH");
	   		Date date = new Date();
	   		String da = smdate.format(date);	
	    	   String url = "http://"
	    		+ iq_common.subweb + "/phoneserver/members_myCollections";
	   		iqsecurt iq = new iqsecurt();
		String key = iq.getEncryptData(da);	

	   		JSONObject object = new JSONObject();
	   		object.put("phoneuserid", phoneuserid);
	   		object.put("type", type);
	   		// The list is nested as a JSON array value, not as a string.
	   		object.put("updatelist", updatelistJson);
	   		object.put("key", key);
	   		String jsstr = object.toString();
	   		Utility.WriteLog(TAG, "request json string is :"+jsstr);
	   		PostData postdata = new PostData();
		      String ret=Common.parseArray(postdata.Post(jsstr, url));
		      // an error reply leaves the result at 0
		      if(ret.indexOf("error:")<0)
		   	       i=Integer.valueOf(ret);
	   
		} catch (Exception ex) {
			Utility.WriteLog(TAG, "Add FavShops error:"+ex.toString());
		}
	
	  
		return i;
	}
@Override
public int describeContents() {
	return 0;
}
@Override
public void writeToParcel(Parcel dest, int flags) {
	
}
	
}

/*
 * Fetches promotion entries from the phone server and parses them into Branch_Promotion objects.
 * One fetch method lists project shops with paging; the other lists the brand promotions for one
 * shop id. Both post a JSON body with iq_common.getKey() through PostData and share parseArray,
 * which reads a flag and an optional list array. A fetch returns null if an exception is thrown.
 * parseArray returns an empty list for a false flag, an absent list or malformed JSON.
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

public class Branch_Promotion implements Parcelable {

    public static String TAG="Branch_Promotion";
    public long _id=0;
    /**
     * 商家ID
     */
    public String branchid="";
    /**
     * 商家名称
     */
    public String branchname="";
    /**
     * 缩略图链接
     */
    public String imageurl="";

    /**
     * Set only when the reply entry has a url key; otherwise it stays an empty string.
     */
    public String url="";
    public String type="";



    /**
     * 得到商家列表  项目
     */
    public static ArrayList<Branch_Promotion> GetBranchProjectList(int pagenumber,int pagesize) {
        ArrayList<Branch_Promotion> arrayList = null;
        String url="http://"+iq_common.subweb + "/phoneserver/getProjecttbuserList";
        try {
            String key=iq_common.getKey();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pagenumber", pagenumber);
            jsonObject.put("pagesize", pagesize);
            jsonObject.put("key", key);
            String jsstr = jsonObject.toString();
            PostData postdata = new PostData();
            // If posting throws, arrayList stays null and the error is only logged, so callers
            // must check for null as well as for empty.
            arrayList = parseArray(postdata.Post((jsstr), url));

        } catch (Exception ex) {

            Utility.WriteLog(TAG, " getProjecttbuserList" + " error:"
                    + ex.toString());
        }
        return arrayList;
    }

    /**
     * 得到商家列表 广告
     */
    public static ArrayList<Branch_Promotion> GetBranchList(String shopid) {
        ArrayList<Branch_Promotion> arrayList = null;
        String url="http://"+iq_common.subweb + "/phoneserver/getBrandPromotion";
        try {
            String key=iq_common.getKey();
            JSONObject jsonObject = new JSONObject();
            // No paging fields are sent with this request, only the shop id and the key.
            jsonObject.put("shopid", shopid);
            jsonObject.put("key", key);
            String jsstr = jsonObject.toString();
            PostData postdata = new PostData();
            arrayList = parseArray(postdata.Post((jsstr), url));

        } catch (Exception ex) {

            Utility.WriteLog(TAG, " getBrandPromotion" + " error:"
                    + ex.toString());
        }
        return arrayList;
    }

    /**
     * json解析
     */
    public static ArrayList<Branch_Promotion> parseArray(String jsonStr) {
        ArrayList<Branch_Promotion> arrayList = new ArrayList<Branch_Promotion>();
        Utility.WriteLog(TAG, "xt-json" + jsonStr);
        JSONObject obj = null;
        try {
                obj = new JSONObject(jsonStr);
                boolean flag = obj.getBoolean("flag");
                if (flag){
                    // An absent list key is treated as an empty result, not as an error.
                    if(obj.has("list")) {
                        JSONArray ja = obj.getJSONArray("list");
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo = (JSONObject) ja.opt(i);
                            Branch_Promotion doc = new Branch_Promotion();
                            // userid and imageurl are required. If either is missing,
                            // JSONException stops the loop, and entries added before it are still
                            // returned.
                            doc.branchid = jo.getString("userid");
                            doc.imageurl = jo.getString("imageurl");
                            // The name is optional; without compony, branchname keeps its empty
                            // default.
                            if(jo.has("compony")){
                                doc.branchname=jo.getString("compony");
                            }
                            if(jo.has("url")){
                                doc.url=jo.getString("url");
                            }

                            arrayList.add(doc);
                        }
                    }
                }
                // The size is logged only when parsing finished without a JSONException.
                Utility.WriteLog(TAG, "size:"+arrayList.size());
            } catch (JSONException e) {
            Utility.WriteLog(TAG, "xt-json" + e.toString());
            e.printStackTrace();
        }
        return arrayList;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }
}

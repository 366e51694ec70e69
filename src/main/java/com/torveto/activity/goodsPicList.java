/*
 * Shows the pictures of one goods item in a gallery, loaded off the main thread, and lets the user
 * mark the goods as a favourite in the local database. onCreate reads the intent extras, then
 * getView fills the title, checkbox and gallery and starts LoadDataThread, whose result reaches
 * the main-looper handler as state 1. The handler's state 3 branch takes AddShopTask's server
 * result and either updates the locally stored shop or reverts the checkbox. Both tasks open the
 * shared progress dialog m_pDialog before running, and the handler dismisses it.
 */
package com.torveto.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.Toast;

import com.torveto.R;
import com.torveto.adapter.Goods_Pic_Adapter;
import com.torveto.db.DBBranchUser;
import com.torveto.db.DBGoods;
import com.torveto.entity.BranchUser;
import com.torveto.entity.Goods;
import com.torveto.entity.TbPhoneUser;
import com.torveto.entity.goodsImageList;
import com.torveto.util.Global;
import com.torveto.util.Utility;
import com.torveto.util.iq_common;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class goodsPicList extends Activity {
	
	private String TAG="goodsPicList";
	/**
	 * Gallery item to select after loading; getParameters replaces it with the "position" extra,
	 * default 0.
	 */
	private int position=1;
	private String shopID = "";
	private String shopName = "";
	private String goodsid="";
	private String goodsname="";
	int mainflag = 0;
	Global global;
	/**
	 * In state 3, true saves the shop locally and false deletes it by shop id.
	 */
	private boolean isAdd=true;
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Dispatches on the bundle's "state" int: 1 carries the picture list from
			// LoadDataThread, 3 the server flag from AddShopTask, and any other value does
			// nothing.
			switch (msg.getData().getInt("state")) {
			case 0:
				break;
			case 1:
			{
				ArrayList<goodsImageList> tmplist = msg.getData().getParcelableArrayList("list");
				Utility.WriteLog(TAG, "state is finish");

				if (m_pDialog.isShowing())
					m_pDialog.dismiss();
				
				// A null or empty result keeps the previous goodspiclist, which at first is the
				// empty list from the field initialiser.
				if (tmplist != null
						&& tmplist.size() > 0) {
					goodspiclist=tmplist;
				}
				
				// The adapter is created on the first load only; later loads just notify it.
				if (galleryAdapter == null) 
				{
					Utility.WriteLog(TAG, "set adapter now");
					galleryAdapter = new Goods_Pic_Adapter(goodsPicList.this, goodspiclist);
					gallery.setAdapter(galleryAdapter);
				} else 
				{
						galleryAdapter.notifyDataSetChanged();
				}

				// Selects the position passed in; tapping any picture closes the screen.
				gallery.setSelection(position);
				gallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
				  {
			       public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			        {
			    	   
			    	   finish();
			        }
			     });
				
				if (goodspiclist.size() < 1) {
					Utility.showToast(goodsPicList.this,
							getString(R.string.alert_noresult),Toast.LENGTH_SHORT);
				}
				break;
			}
			
			case 3:
			{
				// A nonzero flag means success, so the shop is saved or deleted locally according
				// to isAdd and iq_common.isFavedChange is set. On zero an error toast appears and
				// the checkbox flips back, which also fires its change listener and writes or
				// deletes the goods record again.
				int ret=msg.getData().getInt("flag");
				if (ret != 0) {
					DBBranchUser dbbranchuser = new DBBranchUser(context);
					BranchUser branchuser = new BranchUser();
					branchuser.shopid = shopID;
					branchuser.shopname = shopName;
					if(isAdd)
					{
						dbbranchuser.updateData(branchuser);
					}
					else{
						dbbranchuser.deleteByShopid(shopID);
					}
					
					iq_common.isFavedChange = true;
				}
				else
				{
					Utility.showToast(context,getString(R.string.faverror));
					checkbox.setChecked(!checkbox.isChecked()?true:false);
				}
				// Dismisses without a check, so it relies on the dialog that AddShopTask's
				// onPreExecute created.
				m_pDialog.dismiss();
				break;
			}
			default:
				break;
			}
		}
	};
	
	ProgressDialog m_pDialog;
	private Context context;
	Gallery gallery;
	Goods_Pic_Adapter galleryAdapter;
	CheckBox checkbox;
	ArrayList<goodsImageList> goodspiclist=new ArrayList<goodsImageList>();
	Goods goods=new Goods();
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_pic_list);
		global = (Global)getApplication();
		context = this;
		// Must run before getView so shopName, goodsid and goods are set when the views are
		// filled; a missing shopID calls finish(), but onCreate still goes on into getView.
		getParameters();
		getView();
	}
	
	@Override
    public void onResume() {
       super.onResume();
       MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
       super.onPause();
       MobclickAgent.onPause(this);
    }
	
	void getView()
	{
		TextView mTitleText = (TextView)findViewById(R.id.title_text);
		mTitleText.setText(shopName);
    	Button mTitle_back_btn=(Button)findViewById(R.id.title_back);
    	mTitle_back_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    	
	    gallery=(Gallery)findViewById(R.id.goods_gallery);
	    TextView shopnameText=(TextView)findViewById(R.id.shopname);
	    checkbox = (CheckBox)findViewById(R.id.checkBox1);
	    // The favourite state is looked up in DBGoods by goodsid with the faved save type; the box
	    // is checked before the listener is attached, so this initial check writes nothing.
	    final DBGoods dbgoods=new DBGoods(context);
	    if(dbgoods.exist(goodsid, iq_common.goodsSaveType_Faved))
	    {
	    	Utility.WriteLog(TAG, "checkbox is true have this faved"+shopID+shopName);
	    	checkbox.setChecked(true);
	    }
	    checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                   // Checking copies the shop fields into goods and saves it as faved; unchecking
                   // deletes by goods.goodsid, taken from iq_common.goods rather than from the
                   // goodsid extra.
                   if(isChecked){
					goods.shopID=shopID;
					goods.shopName=shopName;
					goods.SaveType=iq_common.goodsSaveType_Faved;
					dbgoods.updateData(goods);
					Utility.showToast(context, getString(R.string.favcomplet));
			    }else{
			    	dbgoods.deleteByGoodsid(goods.goodsid,iq_common.goodsSaveType_Faved);
			    }
			}
		});
		shopnameText.setText(goodsname);
		shopnameText.setSelected(true);
		
		bindData();
	}
	
	ArrayList<goodsImageList> getData()
    {
    	goodsImageList goodsimagelist=new goodsImageList();
        // Runs on the background thread from doInBackground, using goodsid, mainflag (0) and the
        // phone id from the application object.
        return goodsimagelist.getGoodsPicList(goodsid, mainflag,global.getPhoneId());
    }
	
	private void bindData() {
		// Passes an empty parameter array, since doInBackground ignores its parameters.
		new LoadDataThread().execute(new Boolean[0]);
	}
	
	private void getParameters() {
		final Intent from = getIntent();
		position = from.getIntExtra("position", 0);
		shopID = from.getStringExtra("shopid");
		shopName = from.getStringExtra("shopname");
		goodsid = from.getStringExtra("goodsid");
		goodsname = from.getStringExtra("goodsname");
		// Replaces the field's new Goods() with the shared iq_common.goods object.
		goods=iq_common.goods;
		if (shopID == null || shopID.length() == 0) {
			Utility.showToast(this, getString(R.string.alert_ParameterErr));
			finish();
		}
	}
	
	/**
	 * Each call creates a new cancelable spinner and overwrites m_pDialog, so only the latest
	 * dialog can be dismissed through the field.
	 */
	public void showProcessBar(Context mcontext, String msg)
	{
		m_pDialog = new ProgressDialog(mcontext);
		m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		m_pDialog.setMessage(msg);
		m_pDialog.setIndeterminate(false);
		m_pDialog.setCancelable(true);
		m_pDialog.show();
	}
	
	private class LoadDataThread extends AsyncTask<Boolean, Integer, ArrayList<goodsImageList>> {

		@Override
		protected void onPostExecute(ArrayList<goodsImageList> result) {
			// onPostExecute already runs on the UI thread; the result is routed through the
			// handler so that all UI updates stay in handleMessage.
			Message msg = handler.obtainMessage();
			Bundle b=new Bundle();
			b.putInt("state", 1);
			b.putParcelableArrayList("list", result);
			msg.setData(b);
			handler.sendMessage(msg);
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			showProcessBar(context,getString(R.string.alert_loading));
			super.onPreExecute();
		}

		@Override
		protected ArrayList<goodsImageList> doInBackground(Boolean... params) {
			ArrayList<goodsImageList> tmpList=getData();
			Utility.WriteLog(TAG, "list size is :"+tmpList.size());
			return tmpList;
		}
	}
	
	private class AddShopTask extends AsyncTask<Boolean, Integer, Integer> {
		
		@Override 
        protected void onPreExecute(){
          showProcessBar(context,getString(R.string.alert_loading));
          super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Boolean ... isAddFlags){
        	// Builds a one-entry array of {targetid, action}, where action is 0 when isAddFlags[0]
        	// is true and 1 otherwise, so at least one argument is required. It then sends the
        	// array with the phone id and "1" to TbPhoneUser.AddFaveShops, whose int result
        	// becomes the state 3 flag.
        	JSONArray updatelist=new JSONArray();
      		JSONObject jsonobj=new JSONObject();
      		try
      		{
      			jsonobj.put("targetid",shopID);
      			if (isAddFlags[0])
      			{
      				jsonobj.put("action", 0);
      			}
      			else 
      			{
      				jsonobj.put("action", 1);	
      			}
      			updatelist.put(jsonobj);	
      		}catch(JSONException e)
      		{
      			e.printStackTrace();
      		}
      		
      		return TbPhoneUser.AddFaveShops(global.getPhoneId(),"1",updatelist);
        }

         @Override
         protected void onPostExecute(Integer result) {
        	 Message msg = handler.obtainMessage();
     		 Bundle b=new Bundle();
    	     b.putInt("state",3);
    	     b.putInt("flag", result);
    	     msg.setData(b);
    	     handler.sendMessage(msg);
         }

   }
	
}

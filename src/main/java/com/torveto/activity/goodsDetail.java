/*
 * Shows goods in a swipeable gallery in one of four modes: one shop's goods, the locally saved
 * favourite goods, goods from all shops, or a single advertised item. Each view also has controls
 * to favourite the shop or the current goods and to share the goods. onCreate reads the intent
 * extras into mode flags, builds the views and starts bindData, which loads a list in the
 * background and posts it to the main-thread handler as state 1; the handler appends it to
 * goodslist and creates or refreshes galleryAdapter. Swiping through MySimpleGesture can fetch
 * further pages. The shop-favourite, barcode-scan and check-in tasks report back through the same
 * handler, keyed by a "state" integer, and share fields such as shopID, shopName, isAdd and
 * m_pDialog.
 */
package com.torveto.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.torveto.R;
import com.torveto.adapter.galleryTextAdapter_v2;
import com.torveto.db.DBBranchUser;
import com.torveto.db.DBGoods;
import com.torveto.entity.BranchUser;
import com.torveto.entity.Common;
import com.torveto.entity.Goods;
import com.torveto.entity.Pager;
import com.torveto.entity.TbPhoneUser;
import com.torveto.entity.result;
import com.torveto.gridWall.GoodsWaterFall2;
import com.torveto.sina.AuthorizeActivity;
import com.torveto.util.Global;
import com.torveto.util.Utility;
import com.torveto.util.imageSize;
import com.torveto.util.iq_common;
import com.torveto.widget.myGallery;
import com.torveto.wxapi.AppRegister;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;
import com.tencent.tauth.TencentOpenAPI2;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class goodsDetail extends tencentBase implements IWXAPIEventHandler{
	/**
	 * Page key passed to ic.countPage on start and stop, and copied into iq_common.prePage in
	 * onStop so the next page records this one as its predecessor.
	 */
	private static String currentPage = "8";
	CheckBox checkbox;
	CheckBox favGoods;
	CheckBox shareGoods;
	myGallery gallery;
	galleryTextAdapter_v2 galleryAdapter;
	iq_common ic = new iq_common();
	private String ids = ic.getIDS();
	private String TAG = "goodsDetail";
	/**
	 * Gallery index to select; it comes from the intent, is overwritten on item click, and is
	 * reselected in onResume.
	 */
	private int position = 0;
	private int pageIndex = 1;
	/**
	 * Swipe counter compared with goodslist.size() to decide when to fetch the next page; it
	 * starts equal to the incoming position.
	 */
	private int lastItem = 1;
	/**
	 * A value of 1 means the first load reuses the caller's list in iq_common.list instead of
	 * fetching; bindData resets it to 0 so later pages are fetched.
	 */
	private int channel = 0;
	String customid = "";
	private String shopID = "";
	private String shopName = "";
	/**
	 * Records whether the running AddShopTask adds or removes the shop; handler case 3 reads it to
	 * update the local table after the server answers.
	 */
	private boolean isAdd = true;
	Button shopnameText;
	AlertDialog malertdialog;  
	private boolean isFavedGoodslist = false;
	private boolean isNearList = false;
	private boolean isAll = false;
	/**
	 * Set once a page is loaded by swiping; it then suppresses the progress dialog and the
	 * reselection of position.
	 */
	private boolean isScroll = false;
	/**
	 * True from bindData's onPreExecute until its onPostExecute, so onScroll cannot start a second
	 * page fetch while one is running.
	 */
	private boolean isLoading = false;
	private boolean isAdv = false;
	private String goodsId = "";
	private String goodsName = "";
	ArrayList<Goods> goodslist = new ArrayList<Goods>();
	ArrayList<Goods> fromParentList =  new ArrayList<Goods>();
	DBGoods dbgoods;
	result res = null;
	String sorttype = "1";
	private Context mcontext;
	ProgressDialog m_pDialog;
	//微信分享
	private boolean isRegWX = false;
	
	/**
	 * Taken from the first goods of the first non-empty network page; its pagecount bounds how far
	 * pageIndex may advance.
	 */
	private Pager pager;
	
	/**
	 * On successful registration, handles the launching intent and sets isRegWX, which the share
	 * dialog checks before sending to WeChat.
	 */
	private void regTwx()
	{
		AppRegister.api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID",true);
		if(AppRegister.api.registerApp("YOUR_WECHAT_APP_ID"))
		{
			AppRegister.api.handleIntent(getIntent(), this);
			isRegWX = true;
		}
	}
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see the new intent, and handleIntent routes WeChat
		// callbacks to onReq and onResp.
		setIntent(intent);
		AppRegister.api.handleIntent(intent, this);
	}
	public void onReq(BaseReq req) {
		Utility.WriteLog(TAG, "on weixin req");
		switch (req.getType()) {
		default:
			break;
		}
	}

	/**
	 * Maps the share result code to a string resource and shows it; any code other than success,
	 * cancel or denied shows the unknown message.
	 */
	public void onResp(BaseResp resp) {
		Utility.WriteLog(TAG, "on weixin resp");
		int result = 0;

		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = R.string.errcode_success;
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = R.string.errcode_cancel;
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = R.string.errcode_deny;
			break;
		default:
			result = R.string.errcode_unknown;
			break;
		}

		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		global = (Global)getApplication();
		mcontext = this;
		
		//微信分享
		regTwx();
		// getParameters must run before getView, because getView reads isFavedGoodslist, isAll,
		// isAdv, shopID and shopName; bindData starts last because its result goes to the gallery
		// built by getView.
		dbgoods = new DBGoods(this);
		getParameters();
		getView();		
		this.registerIntentReceivers();
		new bindData().execute();

		onEventStart();
	}
	//开始
	private void onEventStart() {
		// Starts a key-value analytics event tagged with the shop name and counts the page with
		// "1"; onStop ends the event and counts again with "2".
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("shopName", shopName);
		MobclickAgent.onKVEventBegin(this,
				iq_common.eventGoodsDetail, attributes, "oncreate");
		ic.countPage(mcontext, currentPage, iq_common.prePage, shopName, "1", ids);
	}
	

	

	@Override
	protected void onStop() {
		MobclickAgent.onKVEventEnd(
				this, iq_common.eventGoodsDetail, "onend");
		ic.countPage(mcontext, currentPage, iq_common.prePage, shopName, "2", ids);
		// Assigned after counting, so this visit's count still uses the previous page as its
		// predecessor.
		iq_common.prePage = currentPage;
		super.onStop();
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); // 返回了本activity
		
		// Setting the adapter again rebuilds the item views after onPause hid the gallery and
		// called iq_common.freeAllBitmap, and the stored position is reselected.
		if (gallery != null && galleryAdapter != null) {
			gallery.setAdapter(galleryAdapter);
			gallery.setSelection(position);
		}
		gallery.setVisibility(View.VISIBLE);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this); // 离开了本activiy
		gallery.setVisibility(View.GONE);
		iq_common.freeAllBitmap();
	}

	@Override
	protected void onDestroy() {
		// 释放图片
		try {
			iq_common.freeAllBitmap();
		} catch (Exception e) {
			Utility.WriteLog(TAG, "error:" + e.toString());
		}
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the activity and the key is reported as not consumed.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			return false;
		}  else
			return super.onKeyDown(keyCode, event);
	}

	void getView() {
		setContentView(R.layout.goods_list);
		favGoods = (CheckBox) findViewById(R.id.favgoods);
		shareGoods = (CheckBox) findViewById(R.id.sharebtn);
		Button mTitle_back_btn = (Button) findViewById(R.id.title_back);
		mTitle_back_btn.setVisibility(View.VISIBLE);
		mTitle_back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		gallery = (myGallery) findViewById(R.id.goods_gallery);
		shopnameText = (Button)findViewById(R.id.shopname);
		checkbox = (CheckBox) findViewById(R.id.checkBox1);
		if (isFavedGoodslist) {// 收藏列表
			checkbox.setVisibility(View.GONE);
		}
		DBBranchUser dbbranchuser = new DBBranchUser(this);
		// The shop checkbox starts checked only when the shop is already stored in the local
		// branch-user table.
		if (dbbranchuser.exist(shopID)) {
			Utility.WriteLog(TAG, "checkbox is true have this faved"+shopID+shopName);
			checkbox.setChecked(true);
		}
		// The checkbox has already toggled when onClick runs. Checked and not stored sends an add
		// (flag true); otherwise a stored shop sends a removal; unchecked and not stored does
		// nothing.
		checkbox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DBBranchUser dbbranchuser = new DBBranchUser(mcontext);
				if (checkbox.isChecked()
						&& !dbbranchuser.exist(shopID)) {
					Boolean[] flags = { true };
					isAdd = true;
					new AddShopTask().execute(flags);
				} else if (dbbranchuser.exist(shopID)) {
					Boolean[] flags = { false };
					isAdd = false;
					new AddShopTask().execute(flags);
				}
			}
		});
		
		//shopname
		if(isFavedGoodslist)
			shopnameText.setText(getString(R.string.favedtitle));
		else 
			shopnameText.setText(shopName);
		// Only all-goods and advert modes make the shop name a button that opens that shop's
		// waterfall; in other modes it is plain text on a transparent background.
		if(isAll||isAdv)
		{	
			shopnameText.setBackgroundDrawable(getResources().getDrawable(R.drawable.shopname_button));
			shopnameText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {				
					Intent intent = new Intent();
					intent.setClass(mcontext, GoodsWaterFall2.class);
					intent.putExtra("position", 0);
					intent.putExtra("shopid", shopID);
					intent.putExtra("shopname", shopName);
					intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
					mcontext.startActivity(intent);
				}
			});
		}
		else 
		{
			shopnameText.setBackgroundColor(getResources().getColor(R.color.transparent));
		}
				
		// 手势检测
		final GestureDetector mSimpleGesture = new GestureDetector(this,new MySimpleGesture());
		// Touches go to the gesture detector so that MySimpleGesture.onScroll sees each drag and
		// can trigger paging.
		gallery.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				return mSimpleGesture.onTouchEvent(event);
			}
		});

		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					final int index, long id) {
				
				// The selected goods is captured as final by the favourite and share listeners
				// below, so each selection replaces both listeners with ones bound to that goods.
				final Goods goods = galleryAdapter.getItem(index);
				// In all-goods mode neighbouring items can belong to different shops, so the
				// title, the shop checkbox, shopID and shopName follow the selected item.
				if (isAll) {
					setShopTitle(goods.shopName, goods.shopID);
					shopID = goods.shopID;
					shopName = goods.shopName;
				}

				
				// Passes the window around the selection, for example 4 and 6 when index 5 is
				// selected, along with the adapter's item count.
				iq_common.releaseBitmap(index - 1, index + 1, galleryAdapter.getCount());
				// The favourite checkbox mirrors whether this goods is stored with the favourite
				// save type.
				if (dbgoods.exist(goods.goodsid, iq_common.goodsSaveType_Faved)) {
					favGoods.setChecked(true);
				} else
					favGoods.setChecked(false);
				

				// 收藏
				favGoods.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (favGoods.isChecked()) {
							// The current shop fields are copied onto the goods before it is
							// stored as a favourite.
							goods.shopID = shopID;
							goods.shopName = shopName;
							goods.SaveType = iq_common.goodsSaveType_Faved;
							dbgoods.updateData(goods);
							Utility.showToast(mcontext, getString(R.string.favcomplet));
							
						}else
						{
							dbgoods.deleteByGoodsid(goods.goodsid, iq_common.goodsSaveType_Faved);
						}
					}
				});
				// 分享
				
				shareGoods.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						// Options come from the R.array.share resource; the switch acts on indexes
						// 0, 1, 2, 3 and 5, and an index with no case neither acts nor dismisses
						// the dialog.
						String [] share=mcontext.getResources().getStringArray(R.array.share);
						malertdialog = new AlertDialog.Builder(mcontext)
						.setTitle("请选择分享方式")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setSingleChoiceItems(share, 0,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
										case 0://新浪微博
											
											// Sina sharing goes through AuthorizeActivity with the
											// name-plus-link message and the cached size-7 image,
											// using request code 41.
											Intent sharesina = new Intent(mcontext, AuthorizeActivity.class);
											sharesina.putExtra("share", true);
											String url = "http://allyes.sina.com.cn/main/c?db=sina&bid=,,&cid=,,&sid=1&u=//www.shop-app.example/item/taoitem.jsp?goodsid="
												+ goods.goodsid + "&phoneid=" + (global.getPhoneId());

											String smsContent = goods.goodsname+ "," + url;
											
											sharesina.putExtra("sharemsg", smsContent);
											sharesina.putExtra("goodsid",goods.goodsid);
											sharesina.putExtra("image", Common.GetImagesPath(goods.imageurl+imageSize.getSize7(),mcontext));
											((Activity) mcontext).startActivityForResult(sharesina,
													41);
											malertdialog.dismiss();
											break;
										case 1://微信
											Utility.WriteLog(TAG, "share weixin:");
											// isRegWX is set only when regTwx registered
											// successfully; otherwise a message dialog is shown
											// instead.
											if(isRegWX)
											{
														String path = Common.GetImagesPath(goods.imageurl+imageSize.getSize7(),mcontext);
														smsContent = goods.goodsname+","+mcontext.getResources().getString(R.string.iq_download_url);
														
														WXWebpageObject webpage = new WXWebpageObject();
														webpage.webpageUrl = "http://www.shop-app.example/item/taoitem.jsp?goodsid="+ goods.goodsid + "&phoneid=" +(global.getPhoneId());
														WXMediaMessage msg = new WXMediaMessage(webpage);
														// Thumbnail made from the locally cached size-7
														// image, scaled to 150 by 150.
														msg.setThumbImage(Util.extractThumbNail(path, 150, 150, true));
														msg.title = goods.shopName;
														msg.description = goods.goodsname;
														msg.mediaObject = webpage;

														SendMessageToWX.Req req = new SendMessageToWX.Req();
														// The transaction id is "webpage" followed by the
														// current time in milliseconds, so each request gets
														// a distinct id.
														req.transaction = buildTransaction("webpage");
														req.message = msg;
														req.scene = SendMessageToWX.Req.WXSceneSession;// 聊天界面
														AppRegister.api.sendReq(req);
											}else
											{
												Utility.ShowMsgDialog((Activity) mcontext, "提示", "你还没有安装微信哦~");
											}
											
											
											malertdialog.dismiss();
											break;
										case 2://腾讯
											// QQ sharing needs a stored open id; without one it
											// shows a login prompt and starts the Tencent login
											// instead of sharing.
											if(global.getQq_mOpenId().length() > 0){
												Bundle bundle = new Bundle();
												bundle.putString("title", getString(R.string.app_name)+shopName);
												bundle.putString("url", "http://www.shop-app.example/item/taoitem.jsp?goodsid="+ goods.goodsid + "&phoneid=" +(global.getPhoneId()));
												bundle.putString("comment", goods.goodsname);
												bundle.putString("summary", goods.goodsname);
												bundle.putString("images","http://"+iq_common.imgSubweb+"/"+goods.imageurl+"&type=7");
												bundle.putString("type", "4");
												bundle.putString("mPicPath", Common.GetImagesPath(goods.imageurl+imageSize.getSize7(),mcontext));
												Utility.WriteLog(TAG, "shopname"+goods.shopName 
														+",openid:" +global.getQq_mOpenId());
												Intent intent = new Intent(mcontext, shareQQ.class);
												intent.putExtra("bundle", bundle);
												startActivity(intent);
											}
											else 
											{
												Utility.showToast(mcontext, getString(R.string.please_login));
												TencentOpenAPI2.logIn(getApplicationContext(), mOpenId, scope, iq_common.mAppid, "_self", "auth://tauth.qq.com/", null, null);
											}
											malertdialog.dismiss();
											break;
										case 3://邮件
											// The email uses the cached image path without the
											// size suffix used by the other channels.
											iq_common.SendEmail(Common.GetImagesPath(goods.imageurl, (Activity)mcontext), 
													goods.goodsname, (Activity)mcontext); 
											malertdialog.dismiss();
											break;

										case 5://短信
											// The SMS is prepared with an empty recipient and the
											// goods name as its text.
											iq_common.SendSMS("", goods.goodsname, (Activity)mcontext);
											malertdialog.dismiss();
											break;
										}
									}
								}).setNegativeButton("取消",null).show();
					}
				});
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				

			}
		});
		gallery.setHorizontalFadingEdgeEnabled(false);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				Utility.WriteLog(TAG, "onitem click");
				// Stored so that onResume reselects this index, which is the clicked index plus
				// one.
				position = arg2 + 1;

				// Reads the clicked goods from goodslist and opens it in WebViewActivity as a buy
				// page.
				Goods goods = goodslist.get(arg2);
					Intent intent = new Intent(mcontext, WebViewActivity.class);
					intent.putExtra("isbuy", true);
					intent.putExtra("goodsid", goods.goodsid);
					intent.putExtra("title", goods.goodsname);
					intent.putExtra("taobaoid", goods.taobaoid);
					intent.putExtra("projectname", goods.goodsname);
					startActivity(intent);
			}

		});
	}
/*
 * 获取商品数据
 */
	ArrayList<Goods> getData() {
		// Runs on bindData's background thread. All-goods mode fetches the current page with sort
		// "1"; advert mode fetches one goods and takes shopID and shopName from it; otherwise it
		// fetches the shop's page for the current city with sorttype and customid.
		ArrayList<Goods> list = null;
		if (isAll) 
			list = Goods.getGoodsAllList(String.valueOf(pageIndex), String.valueOf(iq_common.goodsPageSize),"1", customid);
		else if(isAdv) {//广告
			list = new ArrayList<Goods>();
			Goods g = Goods.getGoodsDetail(goodsId);
			if(g != null){
				list.add(g);
				// Written on the background thread and read later by handler case 1 on the main
				// thread to label and link the shop button.
				shopID = g.shopID;
				shopName = g.shopName;
			}
		} else
			list = Goods.getGoodsList(shopID, global.getCityId(),"", String.valueOf(pageIndex),
					String.valueOf(iq_common.goodsPageSize), sorttype, customid);
		return list;
	}

	/**
	 * Advert mode reads only the goods id and name; the other extras keep their field defaults.
	 * Missing customid and sorttype fall back to "" and "1".
	 */
	private void getParameters() {
		Intent from = getIntent();
		isAdv = from.getBooleanExtra("isadv", false);
		if(isAdv){//广告
			goodsId = from.getStringExtra("goodsid");
			goodsName = from.getStringExtra("goodsname");
		} else {
			isFavedGoodslist = from.getBooleanExtra("isfaved", false);
			isAll = from.getBooleanExtra("isall", false);
			position = from.getIntExtra("position", 0);
			channel = from.getIntExtra("channel", 0);
			pageIndex = from.getIntExtra("pageindex", 1);
			// The caller's list is shared through the static iq_common.list; it is used only when
			// channel is 1.
			fromParentList = iq_common.list;
			lastItem = position;// 默认数
	
			shopID = from.getStringExtra("shopid");// 店铺的ID
			shopName = from.getStringExtra("shopname");
			isNearList = from.getBooleanExtra("isnear", false);
			
			customid = from.getStringExtra("customid");
			if(customid == null) customid = "";
			
			sorttype = from.getStringExtra("sorttype");
			if(sorttype == null) sorttype = "1";
			// A shop list opened without a shop id shows an error and finishes. finish() only
			// schedules the close, so onCreate still goes on to getView and bindData.
			if (!isFavedGoodslist&&!isAll && channel!=1) 
			{
				if(shopID == null ||shopID.length() == 0)
				{
					Utility.showToast(this, getString(R.string.Error_Code_1));
					finish();
				}
			}
		}
	}

	/**
	 * Each call creates a new cancellable spinner and replaces m_pDialog, so a later dismiss
	 * closes only the most recent dialog.
	 */
	public void showProcessBar(Context mcontext, String msg) {
		m_pDialog = new ProgressDialog(mcontext);
		m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		m_pDialog.setMessage(msg);
		m_pDialog.setIndeterminate(false);
		m_pDialog.setCancelable(true);
		m_pDialog.show();
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only result code 1 is handled; its extras carry the goods id and barcode passed to
		// getScanTask.
		switch (resultCode) {
		case 1:
			Bundle b = data.getExtras(); // data为回传的Intent
			String goodsid = b.getString("goodsid");
			String barcode = b.getString("barcode");
			String[] params = { goodsid, barcode };
			new getScanTask().execute(params);
			break;
		}
	}

	// 发送签到广播，开始时提示等待
	private void runShopThread(boolean isrun) {

		// Broadcasts the check-in start or stop. On start it also posts state 11, so the handler
		// shows the waiting toast on the main thread even though the caller is a background task.
		iq_common.sendBroad(isrun, this);
		if (isrun) {
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("state", 11);
			msg.setData(b);
			handler.sendMessage(msg); /* 发送结果 */
		} 
	}
/*
 * 设置标题栏，重用
 */
	void setShopTitle(String shopname, String shopid)
	{
		// Reused as the selection moves between shops; unlike getView it also unchecks the box
		// when the shop is not stored, so a previous shop's state does not carry over.
		TextView shopnameText = (TextView)findViewById(R.id.shopname);
		shopnameText.setText(shopname);
		checkbox = (CheckBox) findViewById(R.id.checkBox1);
		if (isFavedGoodslist) {// 收藏列表
			checkbox.setVisibility(View.GONE);
		}
		DBBranchUser dbbranchuser = new DBBranchUser(this);
		if (dbbranchuser.exist(shopid)) {
			Utility.WriteLog(TAG, "checkbox is true have this faved"+shopid+shopid);
			checkbox.setChecked(true);
			
		}else
		{
			checkbox.setChecked(false);
		}
		
	}

	// 收藏或取消收藏店铺
	private class AddShopTask extends AsyncTask<Boolean, Integer, Integer> {
		@Override
		protected Integer doInBackground(Boolean... booleans) {
			// 后台
			JSONArray updatelist = new JSONArray();
			JSONObject jsonobj = new JSONObject();
			try {
				jsonobj.put("targetid", shopID);
				if (booleans[0])
					jsonobj.put("action", 0);
				else
					jsonobj.put("action", 1);
				updatelist.put(jsonobj);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return TbPhoneUser.AddFaveShops(global.getPhoneId(), "1", updatelist);
		}

		@Override
		protected void onPostExecute(Integer result) {
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("state", 3);
			b.putInt("flag", result);
			msg.setData(b);
			handler.sendMessage(msg); /* 发送结果 */
		}

		@Override
		protected void onPreExecute() {
			// The spinner shown here is dismissed in handler case 3 once the server result
			// arrives.
			showProcessBar(mcontext, getString(R.string.alert_loading));
			super.onPreExecute();
		}
	}

	private String buildTransaction(final String type) {
		// A null type gives the bare millisecond count.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	public class MySimpleGesture extends GestureDetector.SimpleOnGestureListener {
		// 触摸移动手势 类似scrollby
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Paging applies only to shop and all-goods lists. onScroll fires repeatedly during
			// one drag, and each call with positive distanceX moves lastItem up by one until it
			// reaches goodslist.size(); a further call at that size steps it back one. Negative
			// distanceX leaves it unchanged.
			if(!isFavedGoodslist && !isAdv) {
				// Snap to the next or previous item
				if (distanceX > 0 && lastItem < (goodslist.size())) {
					lastItem += 1;
				} else if (distanceX > 0 &&lastItem > 0) {
						lastItem -= 1;
				}
				if(!isLoading)
					if ((pager!=null)&&(pageIndex < pager.pagecount ) && (lastItem > (goodslist.size() - 2))) {
						pageIndex += 1;
						isScroll = true;
						new bindData().execute();
					}
					//if 读数据完毕
					else if(pager != null && pageIndex > pager.pagecount)							
						Utility.showToast(mcontext, getString(R.string.alert_dataend));
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	private class DataReceiver1 extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// State 3 starts the check-in wait. State 2 carries a check-in result, which is
			// forwarded to the handler as state 9 only when a branch name is present; either way
			// the thread is stopped and the flag reset.
			int stat = intent.getIntExtra("state", 0);
			if (stat == 3) {
				Utility.WriteLog(TAG,
						"start sigin shop:" + iq_common.shopThreadflag);
				new LoadShopCheckinTask().execute();
			}
			else if (stat == 2) {
				String branchName = intent.getStringExtra("branchname");
				String branchID = intent.getStringExtra("branchid");
				int iflag = intent.getIntExtra("iflag", 0);
				int integral = intent.getIntExtra("integral", 0);
				Utility.WriteLog(TAG,"qiandao :"+ branchName);
				if (branchName != null && branchName.length() > 0) {
					iq_common.shopThreadflag = 1;
					Utility.WriteLog(TAG,"list :"+ branchName);
					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("state", 9);
					b.putBoolean("locationstate", true);
					b.putString("branchname", branchName);
					b.putString("branchid", branchID);
					b.putInt("iflag", iflag);
					b.putInt("integral", integral);
					msg.setData(b);
					handler.sendMessage(msg);
				}
				runShopThread(false);
				iq_common.shopThreadflag = 0;
			}
		}
	}

	public class LoadShopCheckinTask extends
			AsyncTask<Boolean, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... booleans) {
			Boolean b = true;
			runShopThread(true);
			int times = 1;
			// 最多等待40秒
			while (iq_common.shopThreadflag == 3) {
				times++;
				try {
					if (times <= 40) {
						Thread.sleep(1 * 1000);
					} else {
						runShopThread(false);
						b = false;
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			/*
			 * false失败 true成功
			 */
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			// Handler case 12 resets the flag to 0 either way and signals failure only when the
			// result is false.
			b.putInt("state", 12);// 超时提示失败
			b.putBoolean("shopThreadStat", result);
			msg.setData(b);
			handler.sendMessage(msg); /* 发送结果 */
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	// 读取数据
	private class bindData extends AsyncTask<Integer, Integer, ArrayList<Goods>> {
		@Override
		protected ArrayList<Goods> doInBackground(Integer... arg0) {
			// 后台
			ArrayList<Goods> tmpListGoods;
			// Favourites come from the local database, channel 1 reuses the caller's list once,
			// and every other load, including swipe pages, goes through getData.
			if (isFavedGoodslist) {// 收藏从数据库读取
				DBGoods db = new DBGoods(mcontext);
				tmpListGoods = db.getList(iq_common.goodsSaveType_Faved);
			} else if(channel == 1){//从父页面取
			    channel = 0;
			    tmpListGoods = fromParentList;
			}
			else {
				tmpListGoods = getData();
			}
			return tmpListGoods;
		}

		@Override
		protected void onPostExecute(ArrayList<Goods> result) {
			Utility.WriteLog(TAG, "list size is :" + result.size());
			isLoading = false;
			// The dialog exists only when onPreExecute showed it, which happens only when isScroll
			// was false.
			if(!isScroll)
			m_pDialog.dismiss();
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("state", 1);
			b.putParcelableArrayList("list", result);
			msg.setData(b);
			handler.sendMessage(msg); // 发送结果

		}

		@Override
		protected void onPreExecute() {
			// The flag is set on the main thread before the background work, so onScroll sees it
			// immediately.
			isLoading = true;
			if(!isScroll)
			{
				showProcessBar(mcontext, getString(R.string.alert_loading));
			}
			super.onPreExecute();
		}
	}

	// 扫描获得的条形码返回的结果
	private class getScanTask extends AsyncTask<String, Integer, result> {
		@Override
		protected result doInBackground(String... params) {
			try {
				// The result is stored in the res field as well; on an exception the field keeps
				// its previous value, and that value is posted.
				res = Goods.getGoodsScan(params[0], global.getPhoneId(), params[1]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return res;

		}

		@Override
		protected void onPostExecute(result res) {
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("state", 6);
			b.putParcelable("res", res);
			msg.setData(b);
			handler.sendMessage(msg); /* 发送结果 */
		}

		@Override
		protected void onPreExecute() {
			showProcessBar(mcontext, getString(R.string.alert_loading));
			super.onPreExecute();
		}
	}

	// 获取用户信息
	private class getUserinfoTask extends AsyncTask<Boolean, Integer, TbPhoneUser> {
		@Override
		protected TbPhoneUser doInBackground(Boolean... params) {
			// Stays null when the lookup throws; the result is posted as state 8.
			TbPhoneUser user = null;
			try {
				user = TbPhoneUser.GetUser(global.getPhoneUserId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return user;
		}

		@Override
		protected void onPostExecute(TbPhoneUser result) {
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("state", 8);
			b.putParcelable("res", result);
			msg.setData(b);
			handler.sendMessage(msg); /* 发送结果 */
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Bound to the main looper, so the results posted by the tasks and the receiver update the
	 * views on the UI thread, dispatched by the "state" value.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {// 此方法在ui线程运行
			int state = msg.getData().getInt("state");
			switch (state) {
			case 1:
				// 完成主界面更新,拿到数据
				ArrayList<Goods> tmplist = msg.getData().getParcelableArrayList(
						"list");
				Utility.WriteLog(TAG, "state is finish");
				if (isFavedGoodslist) {
					// The first load builds an adapter over tmplist; a non-empty list is then
					// copied into goodslist and replaces it with an adapter over goodslist before
					// position is selected. An empty list shows a message and closes the activity.
					if (galleryAdapter == null) {
						Utility.WriteLog(TAG, "set adapter now");
						galleryAdapter = new galleryTextAdapter_v2(goodsDetail.this,
								tmplist, "", "", isFavedGoodslist);
						gallery.setAdapter(galleryAdapter);
					} else {
						galleryAdapter.notifyDataSetChanged();
					}
					if (tmplist.size() < 1) {

						Utility.showToast(goodsDetail.this, getString(R.string.favgoodsnoresult), Toast.LENGTH_LONG);
						finish();
					}else
					{
						for (Goods goods : tmplist) {
							goodslist.add(goods);
						}
						galleryAdapter = new galleryTextAdapter_v2(goodsDetail.this, goodslist,
								"", "", isFavedGoodslist);
						gallery.setAdapter(galleryAdapter);
						gallery.setSelection(position);
					}
				} 
				else if (isAdv)
				{
					// The advert list holds at most the one fetched goods, and the shop button
					// uses the shopID and shopName that getData set from it.
					for (Goods goods : tmplist) {
						goodslist.add(goods);
					}
					shopnameText.setText(shopName);
					shopnameText.setBackgroundDrawable(getResources().getDrawable(R.drawable.shopname_button));
					shopnameText.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {				
							Intent intent = new Intent();
							intent.setClass(mcontext, GoodsWaterFall2.class);
							Utility.WriteLog(TAG, "shopid:"+shopID );
							intent.putExtra("position", 0);
							intent.putExtra("shopid", shopID);
							intent.putExtra("shopname", shopName);
							mcontext.startActivity(intent);
						}
					});
					
					if (galleryAdapter == null && goodslist.size() > 0) {
						Utility.WriteLog(TAG, "set adapter now");
						// The adapter takes the shop id and name from the first item, the single
						// goods fetched for the advert; a failed fetch leaves no item and no adapter.
						galleryAdapter = new galleryTextAdapter_v2(goodsDetail.this,
								goodslist, goodslist.get(0).shopID,
								goodslist.get(0).shopName, isFavedGoodslist);
						gallery.setAdapter(galleryAdapter);
					} 
					if (!isScroll) {
						gallery.setSelection(position);
					}
					if (galleryAdapter != null) {
						galleryAdapter.notifyDataSetChanged();
					}
					
				}else {

						// pagecount is captured once, from the first item of the first non-empty
						// page.
						if(pager == null && tmplist.size()>0)
						{
							pager = tmplist.get(0).pager;
							Utility.WriteLog(TAG, "page size:"+pager
									.pagecount);
						}
						if(pager!=null){
							// Pages past pagecount are not appended. The adapter is created on the
							// first appended page with the current shop fields and is only
							// notified after that.
							if (pager.pagecount>=pageIndex) {
								for (Goods goods : tmplist) {
									goodslist.add(goods);
								}
								if (galleryAdapter == null) {
									Utility.WriteLog(TAG, "set adapter now");
									galleryAdapter = new galleryTextAdapter_v2(goodsDetail.this,
											goodslist, shopID, shopName,
											isFavedGoodslist);
									gallery.setAdapter(galleryAdapter);
								}
								if (!isScroll) {
									gallery.setSelection(position);
								}
							}
							if (galleryAdapter != null) {
								galleryAdapter.notifyDataSetChanged();
							}
						}
						// An empty result only shows a message; the activity stays open.
						if (goodslist.size() < 1) {
							Utility.showToast(goodsDetail.this, getString(R.string.noResult), Toast.LENGTH_SHORT);
						}
				}
				break;

			case 3:
				int ret = msg.getData().getInt("flag");
				// On success the local branch-user table is updated to match using isAdd, and
				// iq_common.isFavedChange is set. On failure the checkbox, which the click already
				// flipped, is flipped back.
				if (ret != 0) {
					DBBranchUser dbbranchuser = new DBBranchUser(mcontext);
					BranchUser branchuser = new BranchUser();
					branchuser.shopid = shopID;
					branchuser.shopname = shopName;
					if (isAdd) {
						dbbranchuser.updateData(branchuser);
					}
					else {
						dbbranchuser.deleteByShopid(shopID);
					}
					
					iq_common.isFavedChange = true;
				} else {
					Utility.showToast(mcontext, getString(R.string.alert_NetWorkErr));
					checkbox.setChecked(!checkbox.isChecked());
				}
				m_pDialog.dismiss();
				break;

			case 12:
				// Resets the flag after every wait; on failure it shows the error toast and plays
				// sound 6.
				iq_common.shopThreadflag = 0;
				boolean shopThreadStat = msg.getData().getBoolean(
						"shopThreadStat");
				if (!shopThreadStat) {
					Utility.showToast(mcontext,
							getString(R.string.alert_checkin_error));
					iq_common.mSoundManager.playSound(6);
				}
				break;

			case 11:
				Utility.showToast(mcontext,
						getString(R.string.alert_checkin_waiting));
				// Shown when the check-in starts, with sound 5.
				iq_common.mSoundManager.playSound(5);
				break;

			default:
				break;
			}
		}
	};

}

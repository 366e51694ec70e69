/*
 * Hosts the main tabbed screen, embedding each section's activity into one container through the
 * activity group's local activity manager, and runs an update check at startup. The radio buttons,
 * the brand button and the pop-up composer buttons all route to showTabContent, which swaps the
 * embedded window and records the shown tab in currentView. The brand button's behaviour and the
 * composer menu's open state depend on currentView and areButtonsShowing. At startup a background
 * thread posts version details to the server and hands the reply to updateHandler on the main
 * thread, which either offers an update dialog or shows an error toast.
 */
package com.torveto.main;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torveto.R;
import com.torveto.activity.WebViewActivity;
import com.torveto.activity.magazine_list;
import com.torveto.activity.setting;
import com.torveto.activity.showall_home_list;
import com.torveto.animations.ComposerButtonAnimation;
import com.torveto.animations.ComposerButtonGrowAnimationIn;
import com.torveto.animations.ComposerButtonGrowAnimationOut;
import com.torveto.animations.ComposerButtonShrinkAnimationOut;
import com.torveto.animations.InOutAnimation;
import com.torveto.entity.Common;
import com.torveto.entity.ErrorCode;
import com.torveto.entity.result;
import com.torveto.gridWall.GoodsWaterFall2;
import com.torveto.service.myService;
import com.torveto.update.UpdateManager;
import com.torveto.util.Global;
import com.torveto.util.PostData;
import com.torveto.util.ResponseHandler;
import com.torveto.util.ServerException;
import com.torveto.util.ThreadPoolFactory;
import com.torveto.util.ThreadPoolFactory_pic;
import com.torveto.util.Utility;
import com.torveto.util.iq_common;
import com.torveto.waterfall.BrandsWaterFall;
import com.torveto.waterfall.FavBrandsWaterFall;
import com.torveto.widget.InOutImageButton;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;

import org.json.JSONException;
import org.json.JSONObject;

public class IQksActivity extends ActivityGroup implements
		CompoundButton.OnCheckedChangeListener, View.OnKeyListener {
	private String TAG = "IQksActivity";

	RelativeLayout container;

	/**
	 * Built once in getView and reused on every tab switch, so extras and flags added to them
	 * later stay on the same Intent objects.
	 */
	private Intent allGoodsIntent, magazineIntent, brandListIntent, settingIntent,
			favGoodsIntent, favBrandsIntent, brandsIntent;
	private Context mcontext;
	/**
	 * Index of the tab now embedded, as passed to showTabContent; starts at 2 to match the brand
	 * list tab that getView shows first.
	 */
	private int currentView= 2;
	/**
	 * Sort value passed into the brand list intent in getView; the composer buttons 3 and 4
	 * overwrite it with 2 or 3.
	 */
	int sortype = 3;

	LayoutInflater mLayoutInflater;
	/**
	 * Holds the five bottom radio tabs, filled by initRadios in the order of their layout ids
	 * radio_button0 to radio_button4.
	 */
	private RadioButton[] radiobutton = new RadioButton[5];
	
	private Animation rotateStoryAddButtonIn;
	private Animation rotateStoryAddButtonOut;

	private ViewGroup composerButtonsWrapper;
	/**
	 * True while the composer menu is expanded; toggleComposerButtons flips it, and showTabContent
	 * resets it to false when it closes the menu.
	 */
	private boolean areButtonsShowing = false;
	  Global global;
	  Button brandbtn;
	/**
	 * Builds the whole screen first, then turns on feedback reply notifications and starts the
	 * update check; the JSON that CheckUpdate returns is not used here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getView();

		UMFeedbackService.enableNewReplyNotification(this,
				NotificationType.NotificationBar);

	 CheckUpdate();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The layout must be set before any findViewById call, so setContentView comes first; the
	 * intents must exist before showTabContent(2, true, 3) embeds the brand list as the first tab.
	 */
	void getView() {
		mcontext=this;
		setContentView(R.layout.main_tab_menu_v2);
		 global = ((Global) this.getApplication());
		container = (RelativeLayout) findViewById(R.id.Container);
		
		allGoodsIntent = new Intent(this, GoodsWaterFall2.class);
		allGoodsIntent.putExtra("isall", true);
		magazineIntent = new Intent(this, magazine_list.class);
		brandListIntent = new Intent(this, showall_home_list.class);
		brandListIntent.putExtra("sorttype", sortype);
		settingIntent = new Intent(this, setting.class);
		favGoodsIntent = new Intent(this, GoodsWaterFall2.class);
		favGoodsIntent.putExtra("isfaved", true);
		favGoodsIntent.putExtra("isall", true);
		favBrandsIntent = new Intent(this, FavBrandsWaterFall.class);
		brandsIntent = new Intent(this, BrandsWaterFall.class);
		
		initRadios();
		
		showTabContent(2,true,3);
		
		// Runs after the first showTabContent call; that call only touches composerButtonsWrapper
		// while areButtonsShowing is true, which is still false here.
		setPopButton();
	}
	
	/**
	 * Wires the centre brand button and every child of the composer wrapper, and loads the two
	 * rotate animations.
	 */
	void setPopButton(){
		 brandbtn=(Button)findViewById(R.id.brandbtn);
		composerButtonsWrapper = (ViewGroup) findViewById(R.id.composer_buttons_wrapper);
		rotateStoryAddButtonIn = AnimationUtils.loadAnimation(this,
				R.anim.rotate_story_add_button_in);
		rotateStoryAddButtonOut = AnimationUtils.loadAnimation(this,
				R.anim.rotate_story_add_button_out);
		brandbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checking radio 2 fires onCheckedChanged, but that method has no case for
				// radio_button2, so the tab switch is done here instead.
				radiobutton[2].setChecked(true);
				Utility.WriteLog(TAG, "currentView:" + currentView);
				// switch to the brand tab first; once shown, the button toggles the composer menu
				if(currentView!=2){
				showTabContent(2,true,3);
				}
				else{
					toggleComposerButtons();
				}
			}
		});
		
		// Each composer child gets its own ComposerLauncher with no activity class and a runnable
		// that sleeps 400 ms on a new thread and then calls reshowComposer.
		for (int i = 0; i < composerButtonsWrapper.getChildCount(); i++) {
			composerButtonsWrapper.getChildAt(i).setOnClickListener(
					new ComposerLauncher(null, new Runnable() {
						public void run() {
							new Thread(new Runnable() {
								public void run() {
									try {
										Thread.sleep(400);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									reshowComposer();
								}
							}).start();
						}
					}));
		}

	}
	private void initRadios() {
		radiobutton[0] = (RadioButton) findViewById(R.id.radio_button0);
		radiobutton[0].setOnCheckedChangeListener(this);

		radiobutton[1] = (RadioButton) findViewById(R.id.radio_button1);
		radiobutton[1].setOnCheckedChangeListener(this);

		radiobutton[2] = (RadioButton) findViewById(R.id.radio_button2);
		radiobutton[2].setOnCheckedChangeListener(this);

		radiobutton[3] = (RadioButton) findViewById(R.id.radio_button3);
		radiobutton[3].setOnCheckedChangeListener(this);

		radiobutton[4] = (RadioButton) findViewById(R.id.radio_button4);
		radiobutton[4].setOnCheckedChangeListener(this);

	}
	  
	/**
	 * Acts only on the button being checked, not on the one being unchecked. The tab indices do
	 * not follow the radio order: radio 3 shows index 4 (favourite goods) and radio 4 shows index
	 * 3 (settings).
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	 
		if (isChecked){
		Utility.WriteLog(TAG, "currentView:" + currentView);
			switch (buttonView.getId()) {
			case R.id.radio_button0:
				// Selecting the goods tab while it is already current reloads it with the refresh
				// flag; coming from another tab it is shown without forcing a refresh.
				if(currentView!=0){
					showTabContent(0,false,0);	
				}
				else{
					showTabContent(0,true,0);
				}				
				break;

			case R.id.radio_button1:
				showTabContent(1,false,0);
				break;

			case R.id.radio_button3:
				showTabContent(4,true,0);
				break;

			case R.id.radio_button4:
				showTabContent(3,false,0);
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Back is consumed and handed to iq_common.exitApp instead of finishing the activity directly;
	 * every other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean flag=false;
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			iq_common iqcommon = new iq_common();
			iqcommon.exitApp(this);
	 
			  flag=true;
		} else
			  flag= super.onKeyDown(keyCode, event);
		return flag;
	}

	 
	 @Override
	 protected void onStart() {
	  super.onStart();
	 }

	 @Override
	 protected void onStop() {
	  super.onStop();
	 }


	 /**
	  * Stops myService only if it is found running, clears the shared static caches of iq_common,
	  * and stops both thread pools before the superclass tears the activity down.
	  */
	 @Override
	 protected void onDestroy() {
	  String className1 = "com.torveto.service.myService";
	  if (iq_common.isServiceRunning(mcontext, className1))
	  {
	   Intent serviceintent = new Intent(this,myService.class);
	   stopService(serviceintent);
	  }

	   
	   Utility.WriteLog(TAG, "app is stop ");
	  
	    iq_common.goodscache.clear();
	    iq_common.goodslistcellCache.clear();
	    iq_common.GoodsListAdapter_viewMap.clear();
	    iq_common.dataCache.clear();
	   
	 
	    System.gc();
	    ThreadPoolFactory.getInstance().stopAll();
	    ThreadPoolFactory_pic.getInstance().stopAll();
	    
	  super.onDestroy();
	 }
	
	/**
	 * Clears the container, starts or resumes the activity for the given index, adds its decor
	 * view at full size and updates currentView; an index outside 0 to 6 leaves the container
	 * empty. It also closes the composer menu if open, so after any tab change the menu is hidden.
	 */
	private void showTabContent(int index, boolean isRefresh,int sorttype) {

		 
		container.removeAllViews();
		Window subActivity = null;


		switch (index) {
		case 0:
			if (isRefresh) {
			    // FLAG_ACTIVITY_CLEAR_TOP asks the local activity manager to restart the embedded
			    // activity rather than resume it; once added, the flag remains on the stored
			    // Intent for later calls.
			    allGoodsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				allGoodsIntent.putExtra("isall", true);
				
			}
			 // Only the all-goods tab uses the id subActivity1; every other tab shares
			 // subActivity2, so moving between those tabs replaces the activity under that id
			 // instead of keeping each one alive.
			 subActivity = getLocalActivityManager().startActivity(
						"subActivity1", allGoodsIntent);

			container.addView(subActivity.getDecorView(),
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			currentView = 0;
			break;

		case 1:
			if (isRefresh) {
				magazineIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			currentView = 1;
			subActivity = getLocalActivityManager().startActivity(
					"subActivity2", magazineIntent);
			container.addView(subActivity.getDecorView(),
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

			break;

		case 2:
			if (isRefresh) {
				brandListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			currentView = 2;
			subActivity = getLocalActivityManager().startActivity(
					"subActivity2", brandListIntent);
			container.addView(subActivity.getDecorView(),
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

			break;

		case 3:
			if (isRefresh) {
				settingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			 subActivity = getLocalActivityManager().startActivity(
					"subActivity2", settingIntent);
			container.addView(subActivity.getDecorView(),
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			currentView = 3;
			break;

		case 4:
			if (isRefresh) {
				favGoodsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			currentView = 4;
			subActivity = getLocalActivityManager().startActivity(
					"subActivity2", favGoodsIntent);
			container.addView(subActivity.getDecorView(),
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

			break;
			
		case 5:
			if (isRefresh) {
				favBrandsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			currentView = 5;
			subActivity = getLocalActivityManager().startActivity(
					"subActivity2", favBrandsIntent);
			container.addView(subActivity.getDecorView(),
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			break;
			case 6:
			if (isRefresh) {
				brandsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			currentView = 6;
			subActivity = getLocalActivityManager().startActivity(
					"subActivity2", brandsIntent);
			container.addView(subActivity.getDecorView(),
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

			break;
		}
		
		Utility.WriteLog(TAG, "arbuttonsshowing:" + areButtonsShowing );
		if (areButtonsShowing)
		{

			ComposerButtonAnimation.startAnimations(composerButtonsWrapper,
					InOutAnimation.Direction.OUT);
			areButtonsShowing = !areButtonsShowing ;
		}
	}
	
	/**
	 * Click handler for one composer button: it starts the click animations and then acts on the
	 * button id, ignoring the cls field except in DEFAULT_RUN.
	 */
	private class ComposerLauncher implements View.OnClickListener {
		private final Class<? extends Activity> cls;
		private final Runnable runnable;
 
		/**
		 * Launches cls for a result with request code 1 through the outer activity.
		 */
		public final Runnable DEFAULT_RUN = new Runnable() {
			public void run() {
				((Activity) mcontext).startActivityForResult(new Intent(mcontext,
						cls), 1);
		}
		};

		private ComposerLauncher(Class<? extends Activity> cls, Runnable runnable) {
			this.cls = cls;
			this.runnable = runnable;
		}

		/**
		 * Buttons 2, 3 and 4 switch to favourite brands (index 5), brands (index 6, sortype 2) and
		 * the brand list (index 2, sortype 3); button 5 opens a web page in WebViewActivity.
		 */
		public void onClick(View view) {
			((IQksActivity) mcontext).startComposerButtonClickedAnimations(view, runnable);
			switch (view.getId()) {
			case R.id.composer_button_2:			
				showTabContent(5,true,sortype);			 
				break;		 
			case R.id.composer_button_3:
				sortype=2;
				showTabContent(6,true,sortype);
				break;
			case R.id.composer_button_4:
				sortype=3;
				showTabContent(2,true,sortype);							 
				break;	
			case R.id.composer_button_5:
				 
				Intent iwap=new Intent(mcontext,WebViewActivity.class);
				String mobiletoken=global.getMobileToken();
				String url;
				// The sid parameter uses the mobile token when it is non-empty and falls back to
				// the device IMEI otherwise; the ttid comes from iq_common.getTTID in both cases.
				if(mobiletoken.length()>0)
				{
				url=iq_common.mytaobaourl+"&ttid="+iq_common.getTTID(mcontext)+"&sid="+mobiletoken;
				}
				else
				{
					url=iq_common.mytaobaourl+"&ttid="+iq_common.getTTID(mcontext)+"&sid="+global.getImei();
				}

				iwap.putExtra("urlStr", url);
				iwap.putExtra("projectname","\u6211\u7684\u6dd8\u5b9d");
				startActivity(iwap);									 
				break;	
			default:
				break; 
			}
		}
	}
	private void reshowComposer() {
		Animation growIn = new ComposerButtonGrowAnimationIn(300);
		growIn.setInterpolator(new OvershootInterpolator(2.0f));
	}
	 
	/**
	 * Plays the composer buttons' IN animation when hidden and OUT when shown, then flips
	 * areButtonsShowing to match.
	 */
	private void toggleComposerButtons() {
		if (!areButtonsShowing)
		{
			ComposerButtonAnimation.startAnimations(composerButtonsWrapper,
					InOutAnimation.Direction.IN);
		} else
		{
			ComposerButtonAnimation.startAnimations(composerButtonsWrapper,
					InOutAnimation.Direction.OUT);
		}
		areButtonsShowing = !areButtonsShowing;
		Utility.WriteLog(TAG, "arbuttonsshowing:" + areButtonsShowing );
	}

	/**
	 * Builds three 300 ms animations; the runnable is attached to the end listener of shrink1, and
	 * shrink2 is set on each InOutImageButton whose id differs from the clicked view.
	 */
	private void startComposerButtonClickedAnimations(final View view, final Runnable runnable) {
		Animation shrink1 = new ComposerButtonShrinkAnimationOut(300);
		Animation shrink2 = new ComposerButtonShrinkAnimationOut(300);
		Animation grow = new ComposerButtonGrowAnimationOut(300);

		shrink1.setInterpolator(new AnticipateInterpolator(2.0f));
		shrink1.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				if (runnable != null)
					runnable.run();
			}
		});

		// shrink every composer button except the one that was clicked
		for (int i = 0; i < composerButtonsWrapper.getChildCount(); i++) {
			final View child = composerButtonsWrapper.getChildAt(i);

			if (child instanceof InOutImageButton) {
				if (child.getId() != view.getId())
					child.setAnimation(shrink2);
			}
		}

	}
	
	 /**
	  * Always returns false, so key events reaching this listener are never consumed here.
	  */
	 @Override
	 public boolean onKey(View v, int keyCode, KeyEvent event) {

	  return false;
	 }

	 /**
	  * Reports the installed versionCode, falling back to 2 if the package lookup fails;
	  * phoneversionname is always the fixed "2.1". For versionCode 15 the body carries
	  * "softversionname":"15" and "phonetype":0, and it is posted to /phoneserver/PhoneVersion on
	  * iq_common.subweb off the main thread.
	  */
	 private String CheckUpdate() {
			int version_id = 2;
			String version_name = "2.1";
			try {
				PackageInfo packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				version_id = packInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
			}
			JSONObject jsonobject = new JSONObject();
			try {
				jsonobject.put("phoneversionname", version_name);
				jsonobject.put("phonetype", 0);
				jsonobject.put("softversionname", String.valueOf(version_id));
				jsonobject.put("key", iq_common.getKey());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String json = jsonobject.toString();
			
			String url = "http://" + iq_common.subweb + "/phoneserver/PhoneVersion";

			new Thread(new UpdateRequest(json,url)).start();
			return json;
		}

	 
	 
		/**
		 * Posts the version JSON and turns the outcome into a Message for updateHandler: arg1
		 * holds a string resource id for errors, and arg2 is 200 with the update path in the
		 * RESULT bundle entry on success.
		 */
		class UpdateRequest implements Runnable {
			private String request;
			private String url;

			public UpdateRequest(String request,String url) {
				this.request = request;
				this.url=url;
			}

			public void run() {
				PostData postData = new PostData(url);

				postData.Post(request,url, new ResponseHandler() {
					public void onError(Object source, Exception e) {
						Message msg = new Message();
                        // Compares exact classes, so only a ServerException itself maps to the
                        // server error text; any other exception, including a subclass, is
                        // reported as a network error.
                        if (e.getClass().equals(ServerException.class)) {
                    		msg.arg1 = R.string.alert_ServerErr;
                            
                        }else
                            msg.arg1 = R.string.alert_NetWorkErr;
                        
						updateHandler.sendMessage(msg);

					}

					public void onReceive(Object source, String response) {
						Utility.WriteLog(TAG, "postresponse :"+source);
						Message msg = new Message();
					// responses of at most two characters are error codes
					if(response.length()<=2){
						msg.arg1=ErrorCode.getError(response);
					}
					else
					{
						// Only the url field of the parsed result is passed on; an empty url still
						// sets arg2 to 200, and the handler then shows nothing.
						result res=Common.parseToUpdate(response);
						msg.arg2=200;
						Bundle data=new Bundle();
						data.putString("RESULT",res.url);
						msg.setData(data);
					}
					    updateHandler.sendMessage(msg);
						 
					}
				});
		
			}
		}
		/**
		 * Created as a field of the activity, so handleMessage runs on the main thread, where
		 * dialogs and toasts may be shown. A message without arg2 of 200 is treated as an error
		 * and toasts the resource in arg1.
		 */
		private Handler updateHandler = new Handler() {
			public void handleMessage(Message msg) {
				
				if(msg.arg2==200){
					if (msg.getData().getString("RESULT")!= null
							&& msg.getData().getString("RESULT").length() > 0) {
						
					Global global = ((Global) getApplicationContext());
					final String url =  "http://" + global.getSubWeb()+ msg.getData().getString("RESULT");
			
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mcontext)
								.setTitle(getString(R.string.updatetitle))
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
	 
									// Cancelling the update dialog, for example with back, closes
									// the whole activity; choosing "next time" only closes the
									// dialog.
									public void onCancel(DialogInterface dialog) {
										dialog.dismiss();
										finish();
									}
								})
								.setMessage(getString(R.string.updatemsg))
						.setNegativeButton(getString(R.string.nexttime),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
												 
											}
										})
								.setPositiveButton(R.string.updatenow,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// Starts the download of the URL built above through
												// UpdateManager, then dismisses the dialog.
												UpdateManager mUpdateManager = new UpdateManager(mcontext);
												mUpdateManager.DonwloadUpdateInfo(url);
												dialog.dismiss();
											}
										});
						builder.create().show();
						}
					}
					else
						Utility.showToast(mcontext, getString(msg.arg1), Toast.LENGTH_SHORT);
			}
			
		};
}

/*
 * Covers IQksActivity, the main screen that hosts its tabs as child activities in a
 * LocalActivityManager. setUp runs the start-up chain through StartUpTest.launch, builds the main
 * screen from the intent that chain ends with, and waits for the update dialog, so every test
 * begins with that dialog shown. tap clicks a view and returns whichever child activity is current
 * afterwards, which is how tab and composer-menu targets are checked. The other tests drive the
 * back key, the update download and destroy, and check result codes, started intents and stopped
 * services on the Robolectric shadows.
 */
package com.torveto.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import com.torveto.R;
import com.torveto.activity.WebViewActivity;
import com.torveto.activity.magazine_content_list;
import com.torveto.activity.magazine_list;
import com.torveto.activity.setting;
import com.torveto.activity.showall_home_list;
import com.torveto.gridWall.GoodsWaterFall2;
import com.torveto.service.myService;
import com.torveto.start.StartApp;
import com.torveto.util.Global;
import com.torveto.waterfall.BrandsWaterFall;
import com.torveto.waterfall.FavBrandsWaterFall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept so a test can take the main screen on through pause, stop and destroy.
	 */
	private ActivityController<IQksActivity> ctl;
	private IQksActivity main;

	@Before
	public void setUp() throws Exception {
		StartApp.useServer();
		StartApp.allowActivityGroup();
		ctl = Robolectric.buildActivity(IQksActivity.class, StartUpTest.launch()).setup();
		main = ctl.get();
		// the update check (PhoneVersion) answers with the newer version 22
		assertTrue(StartApp.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
	}

	/**
	 * Returns the child activity current after the click, not the clicked view.
	 */
	private Activity tap(int id) {
		main.findViewById(id).performClick();
		return main.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void tabsAndComposerMenuOpenTheirScreens() {
		// Before any tap the hosted child is showall_home_list.
		assertEquals(showall_home_list.class, main.getLocalActivityManager().getCurrentActivity().getClass());
		Activity all = tap(R.id.radio_button0);
		assertEquals(GoodsWaterFall2.class, all.getClass());
		assertTrue(all.getIntent().getBooleanExtra("isall", false));
		Activity faved = tap(R.id.radio_button3);
		assertTrue(faved instanceof GoodsWaterFall2 && faved.getIntent().getBooleanExtra("isfaved", false));
		assertEquals(setting.class, tap(R.id.radio_button4).getClass());
		// Known gap: the magazine tab was never registered, so no user reached the magazines.
		Activity magazines = tap(R.id.radio_button1);
		assertEquals(magazine_list.class, magazines.getClass());
		GridView covers = magazines.findViewById(R.id.gridview);
		assertTrue(StartApp.idleUntil(() -> covers.getAdapter() != null && covers.getAdapter().getCount() == 3));
		// The grid has no child views until it is laid out, so getChildAt needs this first.
		StartApp.layout(main);
		assertEquals("[Spring looks] [2013-01-10 ] ", StartApp.texts(covers.getChildAt(0)));
		// Tapping a cover image starts magazine_content_list for that magazine, whose projectid is
		// 301 here.
		covers.getChildAt(0).findViewById(R.id.image).performClick();
		Intent magazine = shadowOf(main).getNextStartedActivity();
		assertEquals(magazine_content_list.class.getName(), magazine.getComponent().getClassName());
		assertEquals("301", magazine.getStringExtra("projectid"));
		// The brand button shows the home list, and a second tap opens the composer menu; choosing
		// an item closes the menu again, hence each pair of taps before the next item.
		assertEquals(showall_home_list.class, tap(R.id.brandbtn).getClass());
		tap(R.id.brandbtn);
		assertEquals(View.VISIBLE, main.findViewById(R.id.composer_button_2).getVisibility());
		assertEquals(FavBrandsWaterFall.class, tap(R.id.composer_button_2).getClass());
		assertEquals(View.GONE, main.findViewById(R.id.composer_button_2).getVisibility());
		tap(R.id.brandbtn);
		tap(R.id.brandbtn);
		assertEquals(BrandsWaterFall.class, tap(R.id.composer_button_3).getClass());
		tap(R.id.brandbtn);
		tap(R.id.brandbtn);
		tap(R.id.composer_button_5);
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		// No mobile token is set, so the link's sid is the imei.
		assertTrue(web.getStringExtra("urlStr").endsWith("&sid=" + ((Global) app).getImei()));
	}

	@Test
	public void backAsksAndExitStopsMyService() {
		// onKeyDown is called directly to deliver the back key to the main screen.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.downExit), shadowOf(exit).getMessage());
		// Confirming exit finishes with RESULT_OK and stops myService.
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(StartApp.idleUntil(main::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
		assertEquals(myService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void updateDialogDownloadsTheNewVersion() throws Exception {
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.updatetitle), shadowOf(update).getTitle());
		// The positive button starts the download; when the file is written the app starts an
		// ACTION_VIEW intent on it.
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] install = new Intent[1];
		assertTrue(StartApp.idleUntil(() -> (install[0] = shadowOf(main).getNextStartedActivity()) != null));
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		File apk = new File(app.getFilesDir(), "qIpon_android.apk"); // the app's own folder
		assertEquals(apk.getPath(), install[0].getData().getPath());
		// The body of the test server's update package is written to the file unchanged.
		assertEquals("update package 22", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
	}

	/** Leaving the main screen stops a running myService (found under its class name). */
	@Test
	public void destroyStopsRunningMyService() {
		// Registering myService as running lets destroy find it by its class name and stop it.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, myService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
		ctl.pause().stop().destroy();
		Intent stopped = shadowOf(app).getNextStoppedService();
		// Compared null-safely, so a missing stop fails as an assertion rather than a
		// NullPointerException.
		assertEquals(myService.class.getName(), stopped == null ? null : stopped.getComponent().getClassName());
	}
}

package com.torveto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.torveto.R;
import com.torveto.start.StartApp;
import com.torveto.util.Global;
import com.torveto.util.iq_common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 24: the About screen's version and update check. */
@RunWith(RobolectricTestRunner.class)
public class AboutUsTest {
	@Before
	public void server() {
		StartApp.useServer();
		((Global) RuntimeEnvironment.getApplication()).setSubWeb(iq_common.subweb); // as welcome keeps it
	}

	@Test
	public void newerVersionOpensTheDownloadInTheBrowser() {
		aboutUs about = Robolectric.buildActivity(aboutUs.class).setup().get();
		assertEquals(about.getString(R.string.msg_current_ver) + "2.1", ((TextView) about.findViewById(R.id.ver)).getText().toString());
		about.findViewById(R.id.update).performClick();
		assertTrue(StartApp.idleUntil(() -> ShadowAlertDialog.getLatestDialog() != null));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(about.getString(R.string.updatetitle), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] browser = new Intent[1];
		assertTrue(StartApp.idleUntil(() -> (browser[0] = shadowOf(about).getNextStartedActivity()) != null));
		assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
		assertEquals("http://" + iq_common.subweb + "/download/update.apk", browser[0].getDataString());
	}

	@Test
	public void latestVersionSaysNoUpdate() {
		aboutUs about = Robolectric.buildActivity(aboutUs.class).setup().get();
		shadowOf(about.getPackageManager()).getInternalMutablePackageInfo(about.getPackageName()).versionCode = 22;
		about.findViewById(R.id.update).performClick();
		assertTrue(StartApp.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals(about.getString(R.string.noupdate), ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowAlertDialog.getLatestDialog());
	}
}

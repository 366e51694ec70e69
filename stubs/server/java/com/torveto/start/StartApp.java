/*
 * Drives the app from the test host. useServer starts one shared PhoneServer and aims iq_common's
 * hosts at it. allowActivityGroup swaps the sandbox FeatureFlags for a proxy that answers false to
 * every method. launch runs welcome until it starts its next screen, and start hands that intent
 * to IQksActivity. idleUntil with a condition that never holds simply runs all 400 rounds of 25
 * ms.
 */
package com.torveto.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torveto.main.IQksActivity;
import com.torveto.main.welcome;
import com.torveto.server.PhoneServer;
import com.torveto.util.iq_common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * The start: runs the app from its launcher screen under Robolectric (the host here), against the
 * replacement server on 127.0.0.1, prints the screen on top with its texts and writes a PNG of it.
 * Run it with `mvn -Pstart test`. Its static helpers are the host's part that the tests share.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	public static PhoneServer server;

	/** Starts the replacement server once and points the app's own settings at it. */
	public static void useServer() {
		if (server == null) {
			server = PhoneServer.start();
		}
		iq_common.subweb = "127.0.0.1:" + server.port();
		iq_common.imgSubweb = iq_common.subweb;
		iq_common.qqWeb = "http://" + iq_common.subweb;
		iq_common.mapsWeb = iq_common.qqWeb;
	}

	/** The host's part for ActivityGroup children on SDK 35 (ANDROID-BUILD.md). */
	public static void allowActivityGroup() throws Exception {
		Class<?> ff = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
		Object off = java.lang.reflect.Proxy.newProxyInstance(ff.getClassLoader(), new Class<?>[] { ff }, (p, m, a) -> false);
		ReflectionHelpers.setStaticField(Class.forName("com.android.sdksandbox.flags.Flags"), "FEATURE_FLAGS", off);
	}

	/** Runs the main looper, with short waits for the app's threads, until done or about 10 s. */
	public static boolean idleUntil(BooleanSupplier done) {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** The texts a view tree shows. */
	public static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append('[').append(((TextView) v).getText()).append("] ");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** Lays the activity's window out at 480x800. */
	public static void layout(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
	}

	/** Lays the activity's window out at 480x800 and writes it as a PNG. */
	public static void screenshot(Activity activity, File png) throws Exception {
		layout(activity);
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Launches welcome as the launcher does and runs the chain until it starts the next screen. */
	public static Intent launch() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.torveto", welcome.class.getName());
		welcome splash = Robolectric.buildActivity(welcome.class, launch).setup().get();
		Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void start() throws Exception {
		useServer();
		allowActivityGroup();
		IQksActivity main = Robolectric.buildActivity(IQksActivity.class, launch()).setup().get();
		idleUntil(() -> false);
		Activity tab = main.getLocalActivityManager().getCurrentActivity();
		System.out.println("On top: " + main.getClass().getName() + " showing "
				+ (tab == null ? "nothing" : tab.getClass().getName()));
		System.out.println("Texts: " + texts(main.getWindow().getDecorView()));
		File png = new File("target/start.png");
		screenshot(main, png);
		System.out.println("Screen: " + png.getAbsolutePath());
	}
}

/*
 * Robolectric tests of MainActivity driven through its controller, with the page side read through
 * Page. start runs setup and idles the main looper before creating Page so that pending startup
 * work has already run. stop pauses, stops and destroys the activity after each test.
 */
package com.telmelor.aafesrestowner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import com.plugin.gcm.PushPlugin;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.Page;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	ActivityController<MainActivity> controller;
	MainActivity activity;
	Page page;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		page = new Page(activity);
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
	}

	@Test
	public void startShowsSplashLoadsPageAndStartsIMService() {
		assertEquals("file:///android_asset/www/index.html", Page.lastLoadedUrl(activity));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);
		// A true foreground flag shows that PushPlugin was set up along with the activity.
		assertTrue(PushPlugin.isInForeground());
		assertEquals(IMService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		int[] result = new int[1];
		// An anonymous plugin records the request code. Delivering a result for the started "pick"
		// activity must route request code 7 back to that plugin.
		activity.startActivityForResult(new CordovaPlugin() {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent intent) {
				result[0] = requestCode;
			}
		}, new Intent("pick"), 7);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
		assertEquals(7, result[0]);
	}

	@Test
	public void backButtonKeepsActivity() {
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void printerMessageReachesPageOnlyWhileResumed() throws Exception {
		// The message and messageType extras are expected to arrive as the JSON fields of the
		// onPrintMessage argument.
		Intent printer = new Intent("com.telmelor.restowner.PRINTER_NOTIFICATION").putExtra("message", "E003").putExtra("messageType", "error");
		activity.sendBroadcast(printer);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.read().contains("onPrintMessage({\"message\":\"E003\",\"messageType\":\"error\"})"));
		controller.pause();
		assertFalse(PushPlugin.isInForeground());
		// The length before the second broadcast marks where new output begins, so only the
		// JavaScript sent while paused is checked.
		int before = page.read().length();
		activity.sendBroadcast(printer);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(page.read().substring(before).contains("onPrintMessage"));
		controller.resume();
		assertTrue(PushPlugin.isInForeground());
	}

	@Test
	public void batteryLevelReachesPage() throws Exception {
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57));
		// A battery broadcast without the level extra is expected to report level 0.
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		String js = page.read();
		assertTrue(js.contains("onBatteryLevel({\"level\":57})"));
		assertTrue(js.contains("onBatteryLevel({\"level\":0})"));
	}

	@Test
	public void focusStopsUpdateSpinner() throws Exception {
		activity.onWindowFocusChanged(true);
		assertTrue(page.read().contains("stopUpdateSpin()"));
	}
}

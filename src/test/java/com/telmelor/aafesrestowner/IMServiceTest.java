/*
 * Integration tests that run IMService against a local XMPP server. Each test stores the
 * connection settings in the "imenu" preferences and starts the service. A second logged-in
 * account, sender, then chats JSON alerts to a chosen resource of the device account. Results are
 * read from the Cordova page through Page, from the services the application was asked to start,
 * and from Robolectric's power manager and keyguard shadows. start builds MainActivity first so
 * the page exists, and it drains the service that the activity starts.
 */
package com.telmelor.aafesrestowner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import java.time.Duration;

import org.apache.cordova.Page;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Needs prosody on 127.0.0.1:5222 with accounts device and sender (.ci/test starts it).
 */
@RunWith(RobolectricTestRunner.class)
public class IMServiceTest {
	Application app;
	ActivityController<MainActivity> controller;
	Page page;
	XMPPTCPConnection sender;

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		page = new Page(controller.get());
		shadowOf(controller.get()).getNextStartedService(); // IMService, which this test starts itself
		sender = new XMPPTCPConnection("sender", "senderpass", "localhost");
		sender.connect().login();
	}

	@After
	public void stop() {
		sender.disconnect();
		controller.pause().stop().destroy();
	}

	/** Starts IMService as Android would, with the device's settings, and waits for its connection. */
	IMService startIMService(String resource, String password, String isRegister) throws Exception {
		app.getSharedPreferences("imenu", Context.MODE_PRIVATE).edit().putString("IMServiceName", "localhost")
				.putString("IMHost", "127.0.0.1").putString("IMResource", resource).putString("IMusername", "device")
				.putString("IMpassword", password).putString("isRegister", isRegister).commit();
		IMService service = Robolectric.buildService(IMService.class).create().startCommand(0, 1).get();
		// Polls every 100 ms for up to about 10 s. With an empty password only a connection is
		// awaited, because that account is not expected to authenticate. The method returns even
		// on timeout and leaves the asserts to fail.
		for (int i = 0; i < 100 && !(service.connection.isConnected() && (password.isEmpty() || service.connection.isAuthenticated())); i++) {
			Thread.sleep(100);
		}
		return service;
	}

	void send(String resource, String body) throws Exception {
		// Addresses the device account at one resource, e.g. device@localhost/order, so each test
		// reaches the service it configured.
		ChatManager.getInstanceFor(sender).createChat("device@localhost/" + resource).sendMessage(body);
	}

	/**
	 * Polls the application's started-service queue every 50 ms for up to about 5 s and returns
	 * null when nothing arrives.
	 */
	Intent nextStartedService() throws Exception {
		for (int i = 0; i < 100; i++) {
			Intent started = shadowOf(app).getNextStartedService();
			if (started != null) {
				return started;
			}
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void connectsWithTlsAndLogsInOnlyWithPassword() throws Exception {
		IMService service = startIMService("secure", "devicepass", "1");
		assertTrue(service.connection.isSecureConnection());
		assertTrue(service.connection.isAuthenticated());
		Thread pingLoop = service.conT;
		// The test expects a second start command to keep the same conT thread rather than start
		// another one.
		service.onStartCommand(null, 0, 2);
		assertSame(pingLoop, service.conT);
		IMService anonymous = startIMService("anonymous", "", "1");
		// Waits a second so that any login attempt would have finished before authentication is
		// checked.
		Thread.sleep(1000);
		assertTrue(anonymous.connection.isConnected());
		assertFalse(anonymous.connection.isAuthenticated());
	}

	@Test
	public void orderAlertWakesRegisteredDeviceAndStartsPrinting() throws Exception {
		startIMService("order", "devicepass", "1");
		send("order", "{\"alertType\":\"1\",\"orderNumber\":\"1001\"}");
		Intent print = nextStartedService();
		assertEquals(PrintService.class.getName(), print.getComponent().getClassName());
		assertEquals("1001", print.getStringExtra("orderNumber"));
		assertEquals("NOTI", print.getStringExtra("source"));
		assertTrue(print.getStringExtra("msgJson").contains("\"foreground\":true"));
		assertTrue(page.waitFor("fetchOrderList()", 5000).contains("fetchOrderList()"));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Moving the clock two minutes forward is expected to release the wake lock taken for the
		// alert.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		assertFalse(shadowOf(km.newKeyguardLock("test")).isEnabled());
	}

	@Test
	public void unregisteredDeviceIsNotWoken() throws Exception {
		startIMService("unregistered", "devicepass", "0");
		send("unregistered", "{\"alertType\":\"1\",\"orderNumber\":\"1002\"}");
		// With isRegister "0" the print intent's msgJson has no foreground field. After the key is
		// removed, an order still starts printing, and no wake lock is ever taken.
		assertFalse(nextStartedService().getStringExtra("msgJson").contains("foreground"));
		app.getSharedPreferences("imenu", Context.MODE_PRIVATE).edit().remove("isRegister").commit();
		send("unregistered", "{\"alertType\":\"1\",\"orderNumber\":\"1003\"}");
		assertEquals("1003", nextStartedService().getStringExtra("orderNumber"));
		assertNull(ShadowPowerManager.getLatestWakeLock());
	}

	@Test
	public void messageAndConfigAlertsReachPage() throws Exception {
		startIMService("alerts", "devicepass", "1");
		// One message has no alertType. Together with types 2 and 3, it must start no service and
		// send no fetchOrderList() call.
		send("alerts", "{\"note\":\"no alertType\"}");
		send("alerts", "{\"alertType\":\"2\"}");
		send("alerts", "{\"alertType\":\"3\"}");
		String js = page.waitFor("updateConfig()", 5000);
		assertTrue(js.contains("receiveGlobalMsg()"));
		assertTrue(js.contains("updateConfig()"));
		assertFalse(js.contains("fetchOrderList()"));
		assertNull(shadowOf(app).getNextStartedService());
	}
}

/*
 * End-to-end print tests. start runs a local HTTP server that serves PNG order images from a
 * temporary folder. It points the "imenu" preferences at that server and at a printer address
 * asking for two copies. Each order is queued by starting PrintService with an intent, and stop
 * waits for the queue to go idle before shutting the server.
 */
package com.telmelor.aafesrestowner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.cordova.Page;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothSocket;

import server.RestaurantServer;

@RunWith(RobolectricTestRunner.class)
public class PrintServiceTest {
	static final String PRINTER = "00:11:22:33:44:55";
	Application app;
	HttpServer server;
	File images;
	BluetoothSocket printer;
	ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		images = Files.createTempDirectory("orders").toFile();
		server = RestaurantServer.start(0, images);
		app.getSharedPreferences("imenu", Context.MODE_PRIVATE).edit()
				.putString("ServerURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/")
				.putString("PrinterAddress", PRINTER).putString("deviceId", "tablet1").putString("noofcopies", "2").commit();
		// The printer: the other end of the Bluetooth socket that the app opens.
		printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER).createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	@After
	public void stop() throws Exception {
		waitForQueue();
		server.stop(0);
	}

	void image(String orderNumber, int width) throws IOException {
		// The image is 8 pixels high. A width w is expected to print as a GS v 0 raster with (w +
		// 7) / 8 bytes per row, so 40 gives 5 and 48 gives 6.
		ImageIO.write(new BufferedImage(width, 8, BufferedImage.TYPE_INT_RGB), "png", new File(images, orderNumber + ".png"));
	}

	void order(String orderNumber) {
		Intent intent = new Intent(app, PrintService.class).putExtra("orderNumber", orderNumber).putExtra("source", "NOTI");
		Robolectric.buildService(PrintService.class, intent).create().startCommand(0, 1);
	}

	/** Answers every status request "ready" and keeps what is printed, until the app closes the connection. */
	Thread printerReady() throws IOException {
		ShadowBluetoothSocket socket = shadowOf(printer);
		// The status answers are queued before any order is placed, so the app's status reads find
		// bytes already waiting.
		for (int i = 0; i < 12; i++) {
			socket.getInputStreamFeeder().write(0x12);
		}
		Thread reader = new Thread(() -> {
			try (InputStream in = socket.getOutputStreamSink()) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					printed.write(buf, 0, n);
				}
			} catch (IOException e) {
				// the app closed the connection
			}
		});
		reader.start();
		return reader;
	}

	/**
	 * Counts occurrences of part in data, overlapping ones included; e.g. part {1,1} in {1,1,1}
	 * counts 2.
	 */
	static int count(byte[] data, byte... part) {
		int n = 0;
		for (int i = 0; i + part.length <= data.length; i++) {
			int j = 0;
			while (j < part.length && data[i + j] == part[j]) {
				j++;
			}
			n += j == part.length ? 1 : 0;
		}
		return n;
	}

	@Test
	public void ordersArePrintedInCopiesAndConnectionClosed() throws Exception {
		image("2001", 40);
		image("2002", 48);
		Thread reader = printerReady();
		order("2001");
		order("2002");
		// Joining the reader waits, for up to 30 s, until the app closes the printer connection
		// after both orders.
		reader.join(30000);
		byte[] data = printed.toByteArray();
		// The header is 1d 76 30 00 with 5 row bytes and height 8, and it appears twice for the
		// two copies of the 40-pixel order. The 48-pixel order uses 6 row bytes. Four 1d 56 42 00
		// cuts appear in all.
		assertEquals(2, count(data, (byte) 0x1d, (byte) 0x76, (byte) 0x30, (byte) 0, (byte) 5, (byte) 0, (byte) 8, (byte) 0));
		assertEquals(2, count(data, (byte) 0x1d, (byte) 0x76, (byte) 0x30, (byte) 0, (byte) 6, (byte) 0, (byte) 8, (byte) 0));
		assertEquals(4, count(data, (byte) 0x1d, (byte) 0x56, (byte) 0x42, (byte) 0));
		assertTrue(PrintUtil.orderList.isEmpty());
		assertFalse(printer.isConnected());
	}

	void waitForQueue() throws Exception {
		// The first sleep lets the queue start and set printing before the loop tests it. The loop
		// then waits up to about 10 s.
		Thread.sleep(100);
		for (int i = 0; i < 200 && BTPrintUtil.printing; i++) {
			Thread.sleep(50);
		}
	}

	@Test
	public void printErrorReachesPageInForeground() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Page page = new Page(controller.get());
		order("3001");
		String js = "";
		// No image exists for order 3001, so the server answers 404 and fetchOrderImage throws
		// E001. The loop keeps idling the main looper for about 5 s so the error can reach the
		// page.
		for (int i = 0; i < 100 && !js.contains("E001"); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			js = page.waitFor("E001", 50);
		}
		assertTrue(js.contains("onPrintMessage({\"message\":\"E001\",\"messageType\":\"error\"})"));
		waitForQueue();
		controller.pause().stop().destroy();
	}

	@Test
	public void printErrorsNotifyInBackground() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Closing the socket before any order makes the app's connect fail.
		printer.close(); // the printer is off: connecting to it fails
		image("3002", 40);
		order("3002");
		waitForQueue();
		Notification n = shadowOf(nm).getNotification("Restaurant Owner", 0);
		assertEquals("Printer", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Print failed. Please check printer connection.", n.extras.getString(Notification.EXTRA_TEXT));
		// Order 3003 has no image, so the fetch fails, and the notification is replaced under the
		// same tag and id.
		order("3003");
		waitForQueue();
		n = shadowOf(nm).getNotification("Restaurant Owner", 0);
		assertEquals("Print failed. Order details could not be fetched. Please check internet connection.", n.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void connectPrinterEnablesBluetoothAndOpensPrinter() throws Exception {
		// Bluetooth is disabled first to show that connectPrinter turns it back on before opening
		// the printer.
		shadowOf(BTPrintUtil.adapter).setEnabled(false);
		BTPrintUtil.connectPrinter(PRINTER);
		assertTrue(BTPrintUtil.adapter.isEnabled());
		assertTrue(printer.isConnected());
		BTPrintUtil.closeConnection();
	}

	@Test
	public void logLineReachesServer() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The local server prints each log request to System.out as "log: " plus the decoded msg.
		// The test captures standard output and polls it for up to about 5 s.
		System.setOut(new PrintStream(log, true));
		try {
			OrderUtil.logToServer("order 42 printed", app);
			for (int i = 0; i < 100 && !log.toString().contains("log: order 42 printed"); i++) {
				Thread.sleep(50);
			}
		} finally {
			System.setOut(out);
		}
		assertTrue(log.toString().contains("log: order 42 printed"));
	}
}

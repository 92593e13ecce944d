package com.telmelor.aafesrestowner;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Calls to the restaurant server named by "ServerURL" in the "imenu" preferences.
 */
public class OrderUtil {

	/**
	 * Sends the line to the server's log on a thread of its own; a failure is only logged here.
	 */
	public static void logToServer(final String line, Context context) {
		final String server = serverURL(context);
		new Thread(new Runnable() {
			public void run() {
				try {
					get(server + "log?msg=" + URLEncoder.encode(line, "UTF-8"));
				} catch (Exception e) {
					Log.w("OrderUtil", "log not sent: " + line);
				}
			}
		}).start();
	}

	public static String exceptionToString(Exception e) {
		return Log.getStackTraceString(e);
	}

	/**
	 * Returns the order's image; any failure is thrown as "E001".
	 */
	public byte[] fetchOrderImage(String orderNumber, String deviceId, String source, Context context) throws Exception {
		try {
			return get(serverURL(context) + "orderImage?orderNumber=" + URLEncoder.encode(orderNumber, "UTF-8")
					+ "&deviceId=" + URLEncoder.encode(deviceId, "UTF-8") + "&source=" + URLEncoder.encode(source, "UTF-8"));
		} catch (Exception e) {
			throw new Exception("E001");
		}
	}

	private static String serverURL(Context context) {
		return context.getSharedPreferences("imenu", Context.MODE_PRIVATE).getString("ServerURL", "");
	}

	private static byte[] get(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(10000);
		con.setReadTimeout(10000);
		try {
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + con.getResponseCode());
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			con.disconnect();
		}
	}
}

/*
 * Static settings and a queue shared by the print code; loadSettings must run before the fields
 * are read, since hostName and deviceId start null.
 */
package com.telmelor.aafesrestowner;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Printer settings from the "imenu" preferences and the queue of orders to print.
 */
public class PrintUtil {
	public static String hostName;
	public static String deviceId;
	public static int noofcopies = 1;
	public static ArrayList<Order> orderList = new ArrayList<Order>();

	public static void loadSettings(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("imenu", Context.MODE_PRIVATE);
		hostName = prefs.getString("PrinterAddress", "");
		deviceId = prefs.getString("deviceId", "");
		// The value is stored as a string; a missing one gives 1, and a non-integer one throws
		// NumberFormatException.
		noofcopies = Integer.parseInt(prefs.getString("noofcopies", "1"));
	}
}

/*
 * Forwards native events to the loaded Cordova page by building JavaScript call strings and
 * handing them to the web view captured in initialize. The web view and the foreground flag are
 * static, so the static senders work from anywhere once one plugin instance has initialized.
 * onPause, onResume and onDestroy keep the flag in step with the activity, and onDestroy drops the
 * web view so later sends do nothing.
 */
package com.plugin.gcm;

import android.content.Context;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

/**
 * Cordova plugin that hands printer, battery and alert events to the page as calls of its functions.
 */
public class PushPlugin extends CordovaPlugin {
	public static boolean mIsKioskEnabled = false;
	private static CordovaWebView gWebView;
	private static boolean gForeground = false;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		gWebView = webView;
		gForeground = true;
	}

	@Override
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);
		gForeground = false;
	}

	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
		gForeground = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		gForeground = false;
		gWebView = null;
	}

	public static boolean isInForeground() {
		return gForeground;
	}

	public static void sendPrintMessage(JSONObject json) {
		// The JSONObject's text becomes the argument literal, e.g. {"message":"E003"} gives
		// onPrintMessage({"message":"E003"}).
		sendJavascript("onPrintMessage(" + json + ")");
	}

	public static void sendBatteryLevel(JSONObject json) {
		sendJavascript("onBatteryLevel(" + json + ")");
	}

	public static void stopUpdateSpin() {
		sendJavascript("stopUpdateSpin()");
	}

	public static void fetchOrderList(Context context) {
		sendJavascript("fetchOrderList()");
	}

	public static void receiveGlobalMsg(Context context) {
		sendJavascript("receiveGlobalMsg()");
	}

	public static void updateConfig(Context context) {
		sendJavascript("updateConfig()");
	}

	// With no page loaded, nothing is sent.
	private static void sendJavascript(String js) {
		if (gWebView != null) {
			gWebView.sendJavascript(js);
		}
	}
}

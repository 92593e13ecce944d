package org.apache.cordova;

/**
 * Plays the page's cordova.js: turns the bridge on and collects the JavaScript the page is sent.
 */
public class Page {
	private final CordovaBridge bridge;
	private final int secret;
	private final StringBuilder received = new StringBuilder();

	public Page(CordovaActivity activity) {
		bridge = activity.appView.bridge;
		secret = Integer.parseInt(bridge.promptOnJsPrompt("file:///android_asset/www/index.html", "", "gap_init:0"));
	}

	public static String lastLoadedUrl(CordovaActivity activity) {
		return org.robolectric.Shadows.shadowOf(activity.appView).getLastLoadedUrl();
	}

	/** Everything sent so far. */
	public String read() throws Exception {
		return waitFor("", 0);
	}

	/** Everything sent so far, waiting up to ms for text to arrive. */
	public String waitFor(String text, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		do {
			String js = bridge.jsRetrieveJsMessages(secret, false);
			if (js != null) {
				received.append(js);
			}
			if (received.indexOf(text) >= 0) {
				break;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return received.toString();
	}
}

/*
 * The page calls these methods on a background thread, so each UI change is posted with
 * runOnUiThread.
 */
package com.milavan.app;

import android.webkit.JavascriptInterface;

// JavaScript interface through which the page reports its state and theme.
public final class WebAppBridge {
	public final MainActivity activity;

	public WebAppBridge(MainActivity activity) {
		this.activity = activity;
	}

	@JavascriptInterface
	public void setTheme(String theme) {
		// Anything other than exactly "dark", including null, is stored and applied as "light".
		theme = "dark".equals(theme) ? "dark" : "light";
		activity.prefs.edit().putString("theme", theme).apply();
		final String stored = theme;
		activity.runOnUiThread(() -> activity.applyTheme(stored));
	}

	@JavascriptInterface
	public void ready() {
		activity.runOnUiThread(() -> activity.hideSplash());
	}

	/**
	 * ready and painted both hide the splash, so whichever call arrives first dismisses it.
	 */
	@JavascriptInterface
	public void painted() {
		activity.runOnUiThread(() -> activity.hideSplash());
	}
}

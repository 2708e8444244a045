package com.milavan.app;

import android.webkit.WebView;

// An action run against an embedded WebView.
public interface WebViewAction {
	void apply(WebView view);
}

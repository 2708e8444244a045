package com.milavan.app;

import android.net.Uri;

// Receives the Uri and the exception of a finished file operation.
public interface UriErrorListener {
	void onError(Uri uri, Exception exception);
}

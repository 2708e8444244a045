package com.milavan.app;

import android.net.Uri;

// Receives the Uri and the exception of a finished file operation.
public interface SaveResultListener {
	void onFinished(Uri uri, Exception exception);
}

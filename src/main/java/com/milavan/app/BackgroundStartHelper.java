package com.milavan.app;

import android.app.ActivityOptions;

// Lets a pending intent start an activity from the background (API 34+).
public abstract class BackgroundStartHelper {
    /**
     * Requires API 34. Callers check the SDK level before calling.
     */
    public static void allowBackgroundActivityStart(ActivityOptions options) {
        options.setPendingIntentBackgroundActivityStartMode(
            ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
        );
    }
}

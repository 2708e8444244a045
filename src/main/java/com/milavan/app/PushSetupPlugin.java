/*
 * Provides a PushSetup plugin. Its configure method starts Firebase from four values sent by the
 * web layer, and its load step creates the general notification channel. configure resolves once
 * an app exists, whether it created one or found one already registered. Any failure while
 * starting is reported as FIREBASE_FAILED.
 */
package com.milavan.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

@CapacitorPlugin(name = "PushSetup")
public class PushSetupPlugin extends Plugin {
    /**
     * Channel id used when load creates the channel.
     */
    static final String CHANNEL_ID = "general";

    @PluginMethod
    public void configure(PluginCall call) {
        String apiKey = call.getString("apiKey", null);
        String applicationId = call.getString("applicationId", null);
        String projectId = call.getString("projectId", null);
        String senderId = call.getString("senderId", null);
        // Missing values are rejected as INVALID, but empty strings pass this check.
        if (
            apiKey == null ||
            applicationId == null ||
            projectId == null ||
            senderId == null
        ) {
            call.reject(
                "apiKey, applicationId, projectId and senderId are required",
                "INVALID",
                (Exception) null
            );
            return;
        }

        try {
            // Initialise Firebase only when no app is registered yet.
            // getApps copies the list under Firebase's lock, so the emptiness check reads a stable
            // snapshot.
            // If an app already exists, the options passed in are ignored and the call still
            // resolves.
            if (FirebaseApp.getApps(getContext()).isEmpty()) {
                // These throw for an empty apiKey or applicationId, and the catch turns that into
                // FIREBASE_FAILED. Empty projectId or senderId values are not checked here.
                Preconditions.checkNotEmpty(apiKey, "ApiKey must be set.");
                Preconditions.checkNotEmpty(applicationId, "ApplicationId must be set.");
                FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApplicationId(applicationId)
                    .setApiKey(apiKey)
                    .setGcmSenderId(senderId)
                    .setProjectId(projectId)
                    .build();
                FirebaseApp.initializeApp(getContext(), options);
            }
            call.resolve();
        } catch (Exception e) {
            // Any exception, including those from the checks above, rejects the call without
            // passing on its message.
            call.reject("Firebase could not start", "FIREBASE_FAILED");
        }
    }

    @Override
    public void load() {
        // Create the default notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getContext().getSystemService(
                NotificationManager.class
            );
            if (manager != null) {
                // Creating a channel that already exists keeps the user's settings for it, so
                // running this on every load does not reset them.
                manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "General", NotificationManager.IMPORTANCE_DEFAULT)
                );
            }
        }
    }
}

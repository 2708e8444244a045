package com.milavan.app;

import android.app.NotificationManager;
import android.os.Build;

import com.getcapacitor.d0_2;
import com.getcapacitor.e0_2;
import com.getcapacitor.i0_2;

import java.util.ArrayList;

/**
 * Plugin exposed to the web layer as "PushSetup".
 */
@f1.b_2(name = "PushSetup")
public class PushSetupPlugin extends d0_2 {
    static final String CHANNEL_ID = "general";

    @i0_2
    public void configure(e0_2 call) {
        String apiKey = call.g("apiKey", null);
        String applicationId = call.g("applicationId", null);
        String projectId = call.g("projectId", null);
        String senderId = call.g("senderId", null);
        // All four values are required. If any is missing, the call is rejected with INVALID
        // before Firebase is touched.
        if (
            apiKey == null ||
            applicationId == null ||
            projectId == null ||
            senderId == null
        ) {
            call.h(
                "apiKey, applicationId, projectId and senderId are required",
                "INVALID",
                null
            );
            return;
        }

        try {
            getContext();
            // Initialise Firebase only when no app is registered yet.
            ArrayList apps;
            synchronized (s2.f_2.j) {
                // The list is copied under the lock, so the emptiness check reads a stable
                // snapshot.
                apps = new ArrayList<>(s2.f_2.k.values());
            }
            // If an app already exists, the options passed in are ignored and the call still
            // resolves.
            if (apps.isEmpty()) {
                b2.o_2.c(apiKey, "ApiKey must be set.");
                b2.o_2.c(applicationId, "ApplicationId must be set.");
                s2.h_2 options = new s2.h_2(
                    applicationId,
                    apiKey,
                    null,
                    null,
                    senderId,
                    null,
                    projectId
                );
                s2.f_2.f(getContext(), options);
            }
            call.i();
        } catch (Exception e) {
            // Any failure here, including the checks above, rejects the call with FIREBASE_FAILED.
            call.h("Firebase could not start", "FIREBASE_FAILED", null);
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
                // Creating a channel that already exists does not reset the settings the user has
                // changed.
                manager.createNotificationChannel(b1.d_2.c());
            }
        }
    }
}

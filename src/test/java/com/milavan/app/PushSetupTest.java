/*
 * Checks the PushSetup plugin through bridge calls from a launched MainActivity. configure rejects
 * options missing fields with INVALID and options Firebase refuses with FIREBASE_FAILED, creating
 * no FirebaseApp in either case. A full set starts the default app with exactly those values, and
 * a later configure still succeeds but leaves the first app's options in place. A second test
 * checks that launching creates a "general" notification channel and that a later launch leaves a
 * changed importance alone.
 */
package com.milavan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PushSetup: configure starts Firebase; loading makes the notification channel. */
@RunWith(RobolectricTestRunner.class)
public class PushSetupTest {
    /**
     * The four fields configure takes, written without braces so tests can wrap them or edit one.
     * Replacing key-1 with "" leaves an empty apiKey.
     */
    static final String OPTIONS = "\"apiKey\":\"key-1\",\"applicationId\":\"1:10:android:ab\",\"projectId\":\"milavan\",\"senderId\":\"10\"";

    @Test
    public void configureStartsFirebaseOnceWithThePagesOptions() {
        MainActivity activity = ShellStart.launch(new Intent(Intent.ACTION_MAIN)).get();
        // Only apiKey given: rejected as INVALID, and no app exists afterwards.
        assertTrue(ShellStart.call(activity, "PushSetup", "configure", "{\"apiKey\":\"key-1\"}").toString().contains("\"code\":\"INVALID\""));
        assertTrue(FirebaseApp.getApps(activity).isEmpty());
        // Every field present but apiKey empty: the call fails with FIREBASE_FAILED and still
        // creates no app.
        assertTrue(ShellStart.call(activity, "PushSetup", "configure", "{" + OPTIONS.replace("key-1", "") + "}")
            .toString().contains("\"code\":\"FIREBASE_FAILED\""));
        assertTrue(FirebaseApp.getApps(activity).isEmpty());

        assertTrue(ShellStart.call(activity, "PushSetup", "configure", "{" + OPTIONS + "}").toString().contains("\"success\":true"));
        FirebaseOptions options = FirebaseApp.getInstance().getOptions();
        assertEquals("key-1", options.getApiKey());
        assertEquals("1:10:android:ab", options.getApplicationId());
        assertEquals("milavan", options.getProjectId());
        assertEquals("10", options.getGcmSenderId());
        // A second configure with key-2 reports success, but the default app keeps key-1.
        assertTrue(ShellStart.call(activity, "PushSetup", "configure", "{" + OPTIONS.replace("key-1", "key-2") + "}")
            .toString().contains("\"success\":true"));
        assertEquals("key-1", FirebaseApp.getInstance().getOptions().getApiKey());
    }

    @Test
    public void loadMakesTheGeneralChannelAndKeepsWhatTheUserChanged() {
        MainActivity activity = ShellStart.launch(new Intent(Intent.ACTION_MAIN)).get();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Created during launch with default importance and the name General.
        NotificationChannel general = notifications.getNotificationChannel("general");
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, general.getImportance());
        assertEquals("General", general.getName());
        general.setImportance(NotificationManager.IMPORTANCE_LOW);
        // Stores the lowered importance as the channel's current value before the next launch.
        notifications.createNotificationChannel(general);
        // Launching again runs channel setup again. The assert below shows it doesn't restore
        // IMPORTANCE_DEFAULT.
        ShellStart.launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel("general").getImportance());
    }
}

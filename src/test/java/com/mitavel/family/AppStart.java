/*
 * Runs the app in Robolectric as a live session: it saves the server address, creates
 * MainActivity, stores device keys so that GuardService starts, waits while getPollActive reports
 * true and prints what it observed.
 */
package com.mitavel.family;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: Robolectric hosts the app, and this does the host's part and no more.
 * Surefire's default patterns leave it out; the README runs it with -Dtest=AppStart and the family
 * server's address and device keys as -Dfamily.host, -Dfamily.port and -Dfamily.keys.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server as the main screen's dialog saves it
        SharedPreferences prefs = app.getSharedPreferences("family_guard", 0);
        // commit writes synchronously, so the activity built next already finds the saved host and
        // skips the setup dialog.
        prefs.edit().putString("server_host", System.getProperty("family.host", "127.0.0.1"))
                .putString("server_port", System.getProperty("family.port", "3000")).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("WebView loaded: " + shadowOf(activity.webView).getLastLoadedUrl());

        // The page's device keys, as the key sync stores them; it starts GuardService
        MainActivity.storeSyncedGuardKeys(activity, JSONObject.quote(System.getProperty("family.keys", "")));
        // Robolectric only records started services, so the recorded intent is taken, and the
        // service is created and given onStartCommand by hand.
        GuardService service = Robolectric.buildService(GuardService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        // Runs the messages waiting on the main looper, which Robolectric holds until the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Waits at most 400 × 25 ms, about ten seconds, and leaves early once getPollActive turns
        // false.
        for (int i = 0; i < 400 && service.getPollActive(); i++) {
            Thread.sleep(25);
        }
        System.out.println("Poll ok: " + prefs.getBoolean("lastPollOk", false) + " " + prefs.getString("lastPollError", ""));
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("Notification [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}

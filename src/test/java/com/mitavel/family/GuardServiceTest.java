/*
 * Runs the guard service against a loopback HTTP server that answers the elder events path with
 * whatever status and body the test has set, and records each request's query string. Before each
 * test, shared preferences point the service at that server's port and hold two device keys. Tests
 * start the service or call startPolling, wait for the poll flag to drop, and then check the
 * posted alerts, the stored cursor and error fields, and the restart alarm. The last test checks
 * how host and port text are turned into a base URL.
 */
package com.mitavel.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Looper;

import app.bridge.HostEndpointResolver;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import task.PollTask;

@RunWith(RobolectricTestRunner.class)
public class GuardServiceTest {
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads status and body while the test thread
     * changes them between polls.
     */
    private volatile int status = 200;
    private volatile String body = "{\"events\":[]}";
    /**
     * The handler thread appends and the test thread reads, so a copy-on-write list avoids
     * concurrent-modification failures.
     */
    private final List<String> queries = new CopyOnWriteArrayList<>();

    /**
     * The test writes configuration here and reads poll results back, so this name must match the
     * file the service uses.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("family_guard", 0);
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is later written into the preferences.
        // Backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/events/elder", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length sent is the UTF-8 byte count, not the character count, which matters for
            // the multi-byte text in the event bodies.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The keys are stored in mixed case with a space after the comma; the first test expects
        // them upper-cased and trimmed in the query.
        prefs().edit().putString("deviceKeys", "abcd2345, EFGH2345").putString("host", "127.0.0.1")
                .putString("port", String.valueOf(server.getAddress().getPort())).commit();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Checks every 25 ms, up to 400 times, so it waits about 10 seconds at most. The final assert
     * fails the test if a poll is still running.
     */
    private static void awaitPoll(GuardService service) throws InterruptedException {
        for (int i = 0; i < 400 && service.getPollActive(); i++) {
            Thread.sleep(25);
        }
        assertFalse(service.getPollActive());
    }

    /**
     * Drops notifications on the guard_service channel so that only event alerts are counted.
     */
    private static List<Notification> alerts() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> alerts = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (!"guard_service".equals(n.getChannelId())) {
                alerts.add(n);
            }
        }
        return alerts;
    }

    /**
     * Throws instead of returning null so a missing alert fails with its title named. Each alert
     * is expected to carry EXTRA_TITLE.
     */
    private static Notification titled(String title) {
        for (Notification n : alerts()) {
            if (title.equals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())) {
                return n;
            }
        }
        throw new AssertionError("no alert titled " + title);
    }

    @Test
    public void startedServicePostsOneAlertPerNewEventAndAdvancesTheCursor() throws Exception {
        // Event times are relative to now. Three are seconds old and the peace event is an hour
        // old; only three alerts are expected, so the peace event must post none.
        long now = System.currentTimeMillis();
        body = "{\"events\":[{\"type\":\"sos\",\"fromName\":\"妈妈\",\"ts\":" + (now - 1000) + "},"
                + "{\"type\":\"chat_msg\",\"messageType\":\"voice\",\"whoName\":\"爸爸\",\"content\":\"晚上回家吃饭\",\"ts\":" + (now - 2000) + "},"
                + "{\"type\":\"fence_out\",\"detail\":\"演练：离开小区\",\"ts\":" + (now - 3000) + "},"
                + "{\"type\":\"peace\",\"ts\":" + (now - 3_600_000) + "}]}";
        // Creating the service and delivering a start command with flags 0 and start id 1 is what
        // starts the first poll here.
        ServiceController<GuardService> controller = Robolectric.buildService(GuardService.class).create().startCommand(0, 1);
        GuardService service = controller.get();
        // Runs work posted to the main looper by onStartCommand before waiting for the poll
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
        awaitPoll(service);

        assertEquals("keys=ABCD2345,EFGH2345&limit=30", queries.get(0));
        assertEquals(3, alerts().size());
        Notification sos = titled("🚨 妈妈紧急求助！");
        assertEquals("guard_sos_v2", sos.getChannelId());
        assertEquals("点击查看详情", sos.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Notification chat = titled("🎙️ 爸爸发来语音留言");
        assertEquals("guard_alert", chat.getChannelId());
        assertEquals("晚上回家吃饭", chat.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("guard_sos_v2", titled("【演练】⚠️ 家人离开安全区域").getChannelId());
        assertEquals("sos", shadowOf(sos.contentIntent).getSavedIntent().getStringExtra("com.mitavel.family.ALERT_TYPE"));
        assertEquals("chat_msg", shadowOf(chat.contentIntent).getSavedIntent().getStringExtra("com.mitavel.family.ALERT_TYPE"));
        // The cursor becomes the newest timestamp (now - 1000), which is the largest value, not
        // simply the first or last event in the list.
        assertEquals(now - 1000, prefs().getLong("lastTs", -1));
        assertTrue(prefs().getBoolean("lastPollOk", false));

        // Advancing the main looper by one poll interval fires the next poll. The server returns
        // the same events, but the alert count stays at 3, so events at or before the cursor are
        // not posted again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PollTask.INTERVAL_MS));
        awaitPoll(service);
        assertEquals(2, queries.size());
        assertEquals(3, alerts().size());

        // After destroy, the next scheduled alarm's intent targets GuardService, so the service is
        // set to be started again.
        controller.destroy();
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        assertEquals(GuardService.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void failedPollsRecordTheirReason() throws Exception {
        GuardService service = Robolectric.buildService(GuardService.class).create().get();
        // A 404 whose JSON carries a reason field should store that reason as the poll error.
        status = 404;
        body = "{\"reason\":\"unknown_key\"}";
        GuardService.Companion.startPolling(service);
        awaitPoll(service);
        assertFalse(prefs().getBoolean("lastPollOk", true));
        assertEquals("unknown_key", prefs().getString("lastPollError", null));

        // With the server stopped the connection fails, and the stored error becomes "network"
        // rather than a server reason.
        server.stop(0);
        GuardService.Companion.startPolling(service);
        awaitPoll(service);
        assertEquals("network", prefs().getString("lastPollError", null));
    }

    @Test
    public void onlyValidDeviceKeysAreFetched() throws Exception {
        GuardService service = Robolectric.buildService(GuardService.class).create().get();
        // Both listed keys and the blank single key are rejected. startPolling then starts no
        // poll, so the flag is already false without waiting.
        prefs().edit().putString("deviceKeys", "abc, 12345678").putString("deviceKey", " ").commit();
        GuardService.Companion.startPolling(service);
        assertFalse(service.getPollActive());

        // With an empty key list, the single deviceKey is sent upper-cased under the parameter
        // name key instead of keys.
        prefs().edit().putString("deviceKeys", "").putString("deviceKey", "wxyz2345").commit();
        GuardService.Companion.startPolling(service);
        awaitPoll(service);
        assertEquals(List.of("key=WXYZ2345&limit=30"), queries);
    }

    @Test
    public void hostAndPortTextResolveToTheServerUrl() {
        // Cases: an explicit scheme and port are kept and the port text is ignored, while
        // whitespace and a trailing slash are trimmed. A bare localhost gets http with the port.
        // Port 443 gives https with no port. A port is appended to an https host after trimming.
        // An empty port gives https alone. The last host gets https with port 3000 dropped.
        assertEquals("http://family.lan:8080", HostEndpointResolver.resolve(" http://family.lan:8080/ ", "3000").baseUrl);
        assertEquals("http://localhost:3000", HostEndpointResolver.resolve("localhost", "3000").baseUrl);
        assertEquals("https://localhost", HostEndpointResolver.resolve("localhost", "443").baseUrl);
        assertEquals("https://care.example.org:3000", HostEndpointResolver.resolve("https://care.example.org", " 3000 ").baseUrl);
        assertEquals("https://care.example.org", HostEndpointResolver.resolve("care.example.org", "").baseUrl);
        assertEquals("https://app.service-host.example", HostEndpointResolver.resolve("app.service-host.example", "3000").baseUrl);
    }
}

/*
 * Runs PushPollService under Robolectric against a Python poll server that starts once per class
 * on a free loopback port and serves a JSON data file. Before each poll the test rewrites that
 * file with a cookie and lists of messages, notifications and pending calls. A poll is a service
 * start that carries the cookie and the base URL, and its results arrive asynchronously, so tests
 * wait with await on the ime_push preferences or on posted notifications. The tests cover cursor
 * recording, badge and summary notifications, moment and incoming-call notifications, stopping
 * when login fails, the stop and clear_badge extras, and the keep-alive settings guide.
 */
package io.veldatra.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import io.veldatra.entry.LoveEntry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.function.BooleanSupplier;

/** PushPollService against the poll server stand-in (stubs/poll_server.py) on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class PushPollServiceTest {
    private static final String COOKIE = "sid=test";
    private static Process server;
    private static File data;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        // Binding port 0 yields a free port, which is released again before the server binds it.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        data = File.createTempFile("poll", ".json");
        // The file starts as an empty object; setUp writes the full data before each test.
        Files.writeString(data.toPath(), "{}");
        server = new ProcessBuilder("python3", "stubs/poll_server.py", String.valueOf(port), data.getPath())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Blocks until the server prints its first line, so no poll starts before the server is
        // up; the server's stderr is discarded.
        new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        base = "http://127.0.0.1:" + port;
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
        data.delete();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric gives each test a fresh application, so cursors such as lastId start unset in
     * every test.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("ime_push", 0);
    private NotificationManager nm;
    private ServiceController<PushPollService> running;
    /**
     * These lists go into the data file by reference: a test adds to them and the next write
     * publishes the whole list, so items from earlier polls stay on the server.
     */
    private final JSONArray items = new JSONArray();
    private final JSONArray notifications = new JSONArray();
    private final JSONArray pendingCalls = new JSONArray();

    @Before
    public void setUp() throws Exception {
        nm = app.getSystemService(NotificationManager.class);
        write(COOKIE);
    }

    private void write(String cookie) throws Exception {
        // The cookie written here is the one the server accepts; poll always sends COOKIE, so
        // writing any other value makes the service's polls fail.
        JSONObject d = new JSONObject().put("cookie", cookie).put("items", items).put("groupItems", new JSONArray())
                .put("notifications", notifications).put("pendingCalls", pendingCalls);
        Files.writeString(data.toPath(), d.toString());
    }

    private static String ago(long seconds) {
        // An ISO-8601 instant the given number of seconds before now, cut to whole seconds; for
        // example ago(660) is eleven minutes ago.
        return Instant.now().minusSeconds(seconds).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static JSONObject message(int id, String sender, String type, String at) throws Exception {
        // sentAt and createdAt carry the same time, so the age seen by the service does not depend
        // on which field it reads.
        return new JSONObject().put("id", id).put("senderName", sender).put("body", "hi").put("type", type)
                .put("sentAt", at).put("createdAt", at);
    }

    private PushPollService start(Intent intent) {
        // Destroys the previous service first, so only one instance polls at a time;
        // startCommand(0, 1) delivers the intent with start id 1.
        if (running != null) running.destroy();
        running = Robolectric.buildService(PushPollService.class, intent).create().startCommand(0, 1);
        return running.get();
    }

    /** One poll, as the page starts the service with its login. */
    private PushPollService poll() {
        return start(new Intent(app, PushPollService.class).putExtra("cookie", COOKIE).putExtra("base", base));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Checks the condition every 20 ms and fails the test once 10 s have passed.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private void pollUntilLastId(int id) throws Exception {
        // Rewrites the file so that items added since the last write are served, then waits until
        // the service stores id as its message cursor.
        write(COOKIE);
        poll();
        await(() -> prefs.getInt("lastId", -1) == id);
    }

    private Notification posted(int id) {
        return shadowOf(nm).getNotification(id);
    }

    @Test
    public void firstPollRecordsCursorsAndPostsNothing() throws Exception {
        items.put(message(3, "Ann", "Text", ago(5)));
        notifications.put(message(8, "Bob", "Moment", ago(5)));
        pollUntilLastId(3);
        // The first poll only records the highest message and notification ids as cursors, so
        // items already on the server are not reported as new.
        await(() -> prefs.getInt("lastNotifId", -1) == 8);
        assertNull(posted(5001));
        assertEquals(0, prefs.getInt("badgeCount", 0));
    }

    @Test
    public void newMessageRaisesBadgeAndPostsSummaryButStaleOnesDoNot() throws Exception {
        items.put(message(1, "Old", "Text", ago(5)));
        pollUntilLastId(1);
        // Id 2 is 5 s old and id 3 is 11 minutes old; the cursor still moves to 3, but only Ann's
        // message raises the badge and appears in the summary title.
        items.put(message(2, "Ann", "Text", ago(5))).put(message(3, "Late", "Text", ago(11 * 60)));
        pollUntilLastId(3);
        await(() -> posted(5001) != null);
        assertEquals(1, prefs.getInt("badgeCount", 0));
        assertEquals("1 条新消息（Ann）", posted(5001).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("message_v3", posted(5001).getChannelId());
    }

    @Test
    public void momentPostsOnMomentChannelToMoments() throws Exception {
        // With no messages the cursor is stored as 0, so this waits for a poll that found none;
        // the second call repeats it after the moment is added.
        pollUntilLastId(0);
        notifications.put(message(4, "Bob", "Moment", ago(5)));
        pollUntilLastId(0);
        await(() -> posted(5001) != null);
        assertEquals("moment_v3", posted(5001).getChannelId());
        // The notification's tap intent sends the user to the moments screen through navigate_to.
        assertEquals("moments", shadowOf(posted(5001).contentIntent).getSavedIntent().getStringExtra("navigate_to"));
    }

    @Test
    public void pendingCallPostsIncomingCallOnceForLoveEntry() throws Exception {
        pendingCalls.put(new JSONObject().put("callId", "c1").put("callerId", "u7").put("callerName", "Ann").put("callType", "voice"));
        pollUntilLastId(0);
        await(() -> posted(9201) != null);
        assertEquals("Ann 邀请你语音通话", posted(9201).extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(posted(9201).contentIntent).getSavedIntent();
        // Launching LoveEntry with the notification's own tap intent must store the call as
        // pending navigation, the same path EntryTest covers for the launcher intent.
        Robolectric.buildActivity(LoveEntry.class, tap).setup();
        SharedPreferences nav = app.getSharedPreferences("ime_pending_nav", 0);
        assertEquals("incoming_call", nav.getString("pending_navigate_to", null));
        assertEquals("c1", nav.getString("pending_call_id", null));
        assertEquals("voice", nav.getString("pending_call_type", null));

        // The pending call is still on the server when the next poll runs, so a call that was
        // already notified must not be posted again after it is cancelled.
        nm.cancel(9201);
        items.put(message(5, "Ann", "Text", ago(5)));
        pollUntilLastId(5);
        assertNull(posted(9201));
    }

    @Test
    public void unauthorizedPollStopsTheService() throws Exception {
        // The server now expects a different cookie from the one poll sends, so the service must
        // stop itself.
        write("sid=other");
        PushPollService service = poll();
        await(() -> shadowOf(service).isStoppedBySelf());
        // A data file that has a login entry and no lists must also make the service stop itself.
        Files.writeString(data.toPath(), new JSONObject().put("cookie", "sid=other").put("login", "/Account/Login").toString());
        PushPollService redirected = poll();
        await(() -> shadowOf(redirected).isStoppedBySelf());
    }

    @Test
    public void stopExtraDisablesAndClearBadgeResets() throws Exception {
        prefs.edit().putInt("badgeCount", 3).apply();
        // Posts a notification under the summary id 5001 so the test can see clear_badge remove
        // it.
        nm.notify(5001, new Notification.Builder(app, "message_v3").setSmallIcon(app.getApplicationInfo().icon).build());
        start(new Intent(app, PushPollService.class).putExtra("clear_badge", true));
        // No await here: the clear_badge reset and the cancel are done by the time startCommand
        // returns.
        assertEquals(0, prefs.getInt("badgeCount", -1));
        assertNull(posted(5001));

        PushPollService service = start(new Intent(app, PushPollService.class).putExtra("stop", true));
        assertFalse(prefs.getBoolean("enabled", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private Intent keepAliveGuide() {
        // Starts the service with no extras, then drains the queue of started activities and
        // returns the last one, or null if none was opened.
        start(new Intent(app, PushPollService.class));
        Intent opened = null;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) opened = i;
        return opened;
    }

    @Test
    public void keepAliveGuideOpensOnceOnOtherMakers() {
        ShadowBuild.setManufacturer("Google");
        // On a maker with no special case the guide asks to ignore battery optimisation; a second
        // start during the cooldown opens nothing.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, keepAliveGuide().getAction());
        assertNull(keepAliveGuide());
    }

    @Test
    public void keepAliveGuideKeepsItsCooldownOnHonor() {
        ShadowBuild.setManufacturer("HONOR");
        // On HONOR the guide opens that maker's own settings package instead.
        assertEquals("com.hihonor.systemmanager", keepAliveGuide().getComponent().getPackageName());
        assertNull(keepAliveGuide());
        // Moving the stored tip time 73 hours into the past ends the cooldown, so the guide opens
        // again.
        prefs.edit().putLong("keepalive_tip_ts", System.currentTimeMillis() - 73 * 3600_000L).apply();
        assertNotNull(keepAliveGuide());
    }
}

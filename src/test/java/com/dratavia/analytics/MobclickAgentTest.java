/*
 * Drives the analytics agent under Robolectric, through the sample MainActivity and direct
 * MobclickAgent calls. Each test waits on the agent's background thread with AgentQueue.drain,
 * then reads the JSON arrays it caches in the files directory. The tests cover page records from
 * resume and pause, custom events and their parameters, keeping or replacing a session against the
 * time saved in the session_ID_savetime preferences, and uploading to a local HTTP server reached
 * as proxy. Each test starts with no static session id and the report flag set.
 */
package com.dratavia.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.TextView;

import cn.dratavia.server.protocol.tool.ByteBufferWrapper;

import com.dratavia.analytics.util.EventUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MobclickAgentTest {
    private Application app;
    private HttpServer logServer;
    /**
     * Written on the HTTP server's thread and read on the test thread, hence the AtomicReference.
     */
    private final AtomicReference<byte[]> received = new AtomicReference<byte[]>();

    @Before
    public void newProcess() throws Exception {
        // Lets tasks still queued by an earlier test finish before the static state below is
        // reset.
        AgentQueue.drain();
        // The session id lives in a static field that outlives a test; a new process starts without one.
        Field sessionId = MobclickAgentUtils.class.getDeclaredField("session_id");
        sessionId.setAccessible(true);
        sessionId.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // With the report flag set, onResume does not upload; the upload test unsets it to trigger
        // one.
        EventUtil.markReport(app, true);
    }

    @After
    public void stopLogServer() {
        if (logServer != null) {
            logServer.stop(0);
            // Leaving these set would send later tests' HTTP requests to a stopped server.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /** A log server on this machine that keeps the body and answers the given text; the app reaches it as its proxy. */
    private void startLogServer(final String answer) throws Exception {
        // Port 0 lets the system pick a free port, read back below for the proxy setting.
        logServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        logServer.createContext("/AppLogServer/applog.s", exchange -> {
            received.set(exchange.getRequestBody().readAllBytes());
            byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        logServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The JVM's http.proxyHost and http.proxyPort properties route plain HTTP made through
        // java.net to this server, whatever host the app's URL names; the context path above must
        // match the app's path.
        System.setProperty("http.proxyPort", String.valueOf(logServer.getAddress().getPort()));
    }

    /** Session A with the event "buy" (a=1), then session B with no event yet. */
    private void saveTwoSessions() throws Exception {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", "1");
        MobclickAgent.onEvent(app, "buy", params);
        AgentQueue.drain();
        // Back-dating the saved time by 11 minutes puts it past the ten-minute limit, so this
        // resume starts session B.
        app.getSharedPreferences("session_ID_savetime", 0).edit()
                .putLong("session_save_time", System.currentTimeMillis() - 11 * 60 * 1000).commit();
        MobclickAgent.onResume(app);
        AgentQueue.drain();
        assertEquals(2, saved(EventUtil.sessionInfoFileName).length());
    }

    private JSONArray saved(String name) throws Exception {
        File file = new File(app.getFilesDir(), "cached_" + name);
        // A missing cache file reads as an empty array, so nothing saved shows as length 0.
        return file.exists() ? new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONArray();
    }

    private JSONObject onlyEvent() throws Exception {
        JSONArray events = saved(EventUtil.eventInfoFileName);
        assertEquals(1, events.length());
        return events.getJSONObject(0);
    }

    @Test
    public void sampleAppStartsWithItsTextView() {
        // setup() takes the activity through create, start and resume before its view is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView textview = activity.findViewById(R.id.textview);
        assertEquals(app.getString(R.string.hello_world), textview.getText().toString());
    }

    @Test
    public void resumeThenPauseSavesPageRecordUnderNewSession() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setup() already resumed the activity, so this pause closes the page and saves its record
        // with both times.
        controller.pause();
        AgentQueue.drain();

        JSONArray sessions = saved(EventUtil.sessionInfoFileName);
        assertEquals(1, sessions.length());
        JSONObject header = sessions.getJSONObject(0);
        assertTrue(header.getString("sessionId").startsWith("pt_session_"));
        assertEquals("1.0", header.getString("appVersion"));
        assertEquals(1, header.getInt("sysType"));
        assertEquals(Build.VERSION.RELEASE, header.getString("sysVersion"));
        assertEquals("sample_channel", header.getString("channelNo"));
        assertTrue(header.has("devNo"));
        assertEquals(Build.MANUFACTURER, header.getString("vendor"));
        assertEquals(Build.MODEL, header.getString("subtype"));

        JSONObject record = onlyEvent();
        // The event record names its session under session_id, while the header uses sessionId.
        assertEquals(header.getString("sessionId"), record.getString("session_id"));
        JSONObject page = record.getJSONObject("event");
        assertEquals(1, page.getInt("act"));
        assertEquals(MainActivity.class.getName(), page.getString("actName"));
        assertTrue(page.getLong("enterTime") <= page.getLong("leaveTime"));
    }

    @Test
    public void pauseWithoutResumeSavesNoPageRecord() throws Exception {
        Field pageStartTime = MobclickAgentUtils.class.getDeclaredField("pageStartTime");
        pageStartTime.setAccessible(true);
        // A zero start time stands for a pause that no resume preceded: no page record is saved,
        // but a session header still is.
        pageStartTime.set(null, 0L);
        MobclickAgent.onPause(app);
        AgentQueue.drain();
        assertEquals(0, saved(EventUtil.eventInfoFileName).length());
        assertEquals(1, saved(EventUtil.sessionInfoFileName).length());
    }

    @Test
    public void clickOnTextViewRecordsHelloClick() throws Exception {
        // Only created, never resumed, so the click is the only record and no page record joins
        // it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        activity.findViewById(R.id.textview).performClick();
        AgentQueue.drain();

        JSONObject event = onlyEvent().getJSONObject("event");
        assertEquals(2, event.getInt("act"));
        assertEquals("hello_click", event.getString("actName"));
        assertEquals("", event.getString("paramMap"));
    }

    @Test
    public void eventParametersAreSavedAsQueryString() throws Exception {
        // LinkedHashMap keeps insertion order, so the saved parameters come out as a=1&b=2 rather
        // than in hash order.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", "1");
        params.put("b", "2");
        MobclickAgent.onEvent(app, "buy", params);
        AgentQueue.drain();

        JSONObject event = onlyEvent().getJSONObject("event");
        assertEquals("buy", event.getString("actName"));
        assertEquals("a=1&b=2", event.getString("paramMap"));
    }

    @Test
    public void sessionOlderThanTenMinutesIsReplaced() throws Exception {
        MobclickAgent.onEvent(app, "first");
        AgentQueue.drain();
        MobclickAgent.onEvent(app, "same_session");
        AgentQueue.drain();
        // Two events inside ten minutes share one session.
        assertEquals(1, saved(EventUtil.sessionInfoFileName).length());

        // Moving the saved time 11 minutes back makes the next event open a new session; events 0
        // and 1 belong to the first, event 2 to the second.
        app.getSharedPreferences("session_ID_savetime", 0).edit()
                .putLong("session_save_time", System.currentTimeMillis() - 11 * 60 * 1000).commit();
        MobclickAgent.onEvent(app, "second");
        AgentQueue.drain();

        JSONArray sessions = saved(EventUtil.sessionInfoFileName);
        assertEquals(2, sessions.length());
        JSONArray events = saved(EventUtil.eventInfoFileName);
        String firstId = sessions.getJSONObject(0).getString("sessionId");
        String secondId = sessions.getJSONObject(1).getString("sessionId");
        assertNotEquals(firstId, secondId);
        assertEquals(firstId, events.getJSONObject(1).getString("session_id"));
        assertEquals(secondId, events.getJSONObject(2).getString("session_id"));
    }

    @Test
    public void activityKeepsSessionPastTenMinutes() throws Exception {
        MobclickAgent.onEvent(app, "first");
        AgentQueue.drain();
        // Six minutes, an event, six more minutes, an event: moving the saved time back stands for the clock moving on.
        SharedPreferences preferences = app.getSharedPreferences("session_ID_savetime", 0);
        for (int i = 0; i < 2; i++) {
            // Each subtraction is from the stored value, so the session survives only if each
            // event resets the saved time to now: then each check sees 6 minutes, while without a
            // reset the second would see 12 and replace the session.
            preferences.edit().putLong("session_save_time", preferences.getLong("session_save_time", 0) - 6 * 60 * 1000).commit();
            MobclickAgent.onEvent(app, "active");
            AgentQueue.drain();
        }
        assertEquals(1, saved(EventUtil.sessionInfoFileName).length());
    }

    @Test
    public void resumeWithReportFlagUnsetUploadsSavedRecords() throws Exception {
        saveTwoSessions();
        JSONArray sessions = saved(EventUtil.sessionInfoFileName);
        startLogServer("{\"resultCode\":0}");
        EventUtil.markReport(app, false);
        MobclickAgent.onResume(app);
        AgentQueue.drain();

        ByteBufferWrapper in = new ByteBufferWrapper(received.get());
        assertEquals(26, in.getInt());
        assertEquals(received.get().length, in.getInt());
        // Skips the version byte; the type byte after the app key is skipped likewise.
        in.get();
        assertEquals("dratavia5ample0k", in.getString(16));
        in.get();
        assertEquals(2, in.getShort());
        for (int s = 0; s < 2; s++) {
            int start = in.postion();
            int headerLength = in.getInt();
            assertEquals(sessions.getJSONObject(s).getString("sessionId"), in.getString(in.get()));
            // The header length counts from its own first byte and the event count is its last two
            // bytes, so this jumps over device, phones, vendor and subtype whatever their lengths.
            in.position(start + headerLength - 2);
            short events = in.getShort();
            assertEquals(s == 0 ? 1 : 0, events);
            for (int e = 0; e < events; e++) {
                in.getInt();
                assertEquals(2, in.get());
                assertEquals("buy", in.getString(in.getShort()));
                // The event's id string and its two times are read past unchecked.
                in.getString(in.getShort());
                in.getLong();
                in.getLong();
                // Decoded with the MIME decoder, which also accepts line breaks, before comparing
                // with the saved a=1.
                assertEquals("a=1", new String(java.util.Base64.getMimeDecoder().decode(in.getString(in.getInt())), StandardCharsets.UTF_8));
            }
        }
        assertEquals(received.get().length, in.postion());

        // After a successful upload the event cache is deleted, only session B stays, and the
        // report flag is set again.
        assertFalse(new File(app.getFilesDir(), "cached_" + EventUtil.eventInfoFileName).exists());
        JSONArray kept = saved(EventUtil.sessionInfoFileName);
        assertEquals(1, kept.length());
        assertEquals(sessions.getJSONObject(1).toString(), kept.getJSONObject(0).toString());
        assertTrue(EventUtil.isReport(app));
    }

    @Test
    public void failedUploadKeepsFilesThatPrintLogs() throws Exception {
        saveTwoSessions();
        startLogServer("{\"resultCode\":1}");
        // uploadEventInfo is called directly, with a null first argument; resultCode 1 makes it
        // return false and leaves both caches as they were.
        assertFalse(EventUtil.uploadEventInfo(null, app));
        assertEquals(2, saved(EventUtil.sessionInfoFileName).length());
        JSONArray events = saved(EventUtil.eventInfoFileName);
        assertEquals(1, events.length());

        // Clearing the log first makes the print's line the first one logged under
        // dratavia_analytics.
        ShadowLog.clear();
        EventUtil.print(app);
        String logged = ShadowLog.getLogsForTag("dratavia_analytics").get(0).msg;
        assertEquals("eventInfos:" + events, logged);
    }
}

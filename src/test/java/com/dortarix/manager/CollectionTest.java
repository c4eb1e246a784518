/*
 * Drives the collection path end to end under Robolectric. A local HttpServer captures each POSTed
 * report into a queue, the app's server URL points at it, and Host runs the pending job, the
 * started service and the alarm as Android would. The tests check the job made for on-demand
 * subsets, the single exact alarm and the whitelist requests from scheduleJob, both subsets sent
 * at app start, and that a stopped or unset server still leaves the next alarm set.
 */
package com.dortarix.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import com.dortarix.manager.data.LocalSettingsPrefs;
import com.dortarix.manager.services.CollectDataJobService;
import com.dortarix.manager.services.CollectDataService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class CollectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<JSONObject> reports = new LinkedBlockingQueue<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Host.install();
        // Port 0 lets the system pick a free port, which is read back below to build the server
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // The report is sent from the service's own thread, so each body is parsed and
                // queued for the test to wait on with poll.
                reports.put(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // A length of -1 means an empty body, and the 200 answer keeps DeviceApi from logging
            // a failure.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        LocalSettingsPrefs.Companion.get(app).setServerUrl("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    @Test
    public void onDemandCollectionSendsTheRequestedSubset() throws Exception {
        // runJob with a subset schedules one pending job whose extras carry exactly that subset.
        CollectDataJobService.runJob(app, "manager");
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(5501, jobs.get(0).getId());
        assertEquals(Arrays.asList("manager"), Arrays.asList(jobs.get(0).getExtras().getStringArray("subsets")));

        Host.runPendingJob(app);
        Host.runStartedService(app);
        // Only the manager subset was requested, so the report must hold no apps key.
        JSONObject report = reports.poll(10, TimeUnit.SECONDS);
        assertEquals("1.7.5-rt7", report.getJSONObject("manager").getString("version_name"));
        assertFalse(report.has("apps"));
    }

    @Test
    public void scheduleJobSetsOneExactAlarmAndAsksForTheWhitelist() throws Exception {
        LocalSettingsPrefs.Companion.get(app).setReportInterval(30);
        // A second scheduleJob call must replace the alarm, not add one. Because now is read
        // between the two calls, the second trigger, now plus 30 minutes (1,800,000 ms), falls
        // within the one-second tolerance.
        CollectDataJobService.scheduleJob(app);
        long now = System.currentTimeMillis();
        CollectDataJobService.scheduleJob(app);

        assertEquals(1, alarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.allowWhileIdle);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        assertEquals(now + 30 * 60 * 1000L, alarm.triggerAtTime, 1000);
        assertEquals(CollectDataService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Each scheduleJob call asks the deviceidle service to whitelist the app's package, so two
        // calls record it twice.
        assertEquals(Arrays.asList("com.dortarix.manager.rt7", "com.dortarix.manager.rt7"), Host.whitelisted);
    }

    @Test
    public void startedAppSendsBothSubsetsAndSetsTheNextAlarm() throws Exception {
        // ManagerApplication.onCreate already called runJob with no subsets, so the resulting
        // service falls back to defaultSubsets.
        Host.runPendingJob(app);
        Host.runStartedService(app);
        JSONObject report = reports.poll(10, TimeUnit.SECONDS);
        assertTrue(report.getJSONObject("apps").has("installed"));
        assertTrue(report.getJSONObject("manager").has("version_code"));
        assertEquals(1, alarms().size());

        // Firing the alarm runs the service again; it sets a fresh alarm in place of the fired
        // one, so exactly one remains.
        Host.fireAlarm(app);
        assertTrue(reports.poll(10, TimeUnit.SECONDS).has("apps"));
        assertEquals(1, alarms().size());
    }

    @Test
    public void collectionWithoutServerStillSetsTheNextAlarm() throws Exception {
        // With the server stopped, sendReport only logs the connection failure, and the service
        // still schedules the next alarm.
        server.stop(0);
        Host.runPendingJob(app);
        Host.runStartedService(app);
        assertEquals(1, alarms().size());

        // An empty URL makes getDeviceApi return null, so nothing is sent, yet the alarm is set
        // again and the queue stays empty.
        LocalSettingsPrefs.Companion.get(app).setServerUrl("");
        Host.fireAlarm(app);
        assertEquals(1, alarms().size());
        assertNull(reports.poll());
    }
}

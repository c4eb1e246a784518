/*
 * Checks the two subset reports that SystemInfo.getData builds, without sending them anywhere. The
 * apps report is built over packages installed into Robolectric's package manager, with sizes from
 * Host's storagestats service and last use from usage stats. The manager report covers its version
 * fields and the last applied config. Host.install clears the recorded stats before each test. The
 * server URL is set so that getDeviceApi yields a client, and the last test clears it to show that
 * both reports then come out empty.
 */
package com.dortarix.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.usage.StorageStats;
import android.app.usage.UsageStatsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.storage.StorageManager;

import com.dortarix.manager.data.LocalSettingsPrefs;
import com.dortarix.manager.helpers.system.SystemInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalSettingsPrefs prefs = LocalSettingsPrefs.Companion.get(app);

    @Before
    public void setUp() {
        Host.install();
        prefs.setServerUrl("http://127.0.0.1:1");
    }

    /**
     * The uid is 20000 plus the length of the package name, and the storage stats are keyed by
     * that uid: the given code size, 5 data bytes and 1 cache byte.
     */
    private void install(String packageName, String versionName, int flags, long codeBytes) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        info.applicationInfo.uid = 20000 + packageName.length();
        info.applicationInfo.storageUuid = StorageManager.UUID_DEFAULT;
        shadowOf(app.getPackageManager()).installPackage(info);
        StorageStats stats = new StorageStats();
        stats.codeBytes = codeBytes;
        stats.dataBytes = 5;
        stats.cacheBytes = 1;
        Host.storageStats.put(info.applicationInfo.uid, stats);
    }

    /**
     * Apps.getData waits for each package's size, so the timeout ends a stuck run instead of
     * letting it hang.
     */
    @Test(timeout = 60_000)
    public void appsReportListsUserAndUpdatedAppsWithSizesAndLastUse() throws Exception {
        install("com.example.user", "2.0", 0, 10);
        install("com.example.nostorage", "1.0", 0, 0);
        // Clearing storageUuid leaves the package with no volume to query, and its codeSize is
        // expected to be 0.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.example.nostorage").applicationInfo.storageUuid = null;
        // This package is a system app that was updated, so it is listed; the next one carries
        // FLAG_SYSTEM alone.
        install("com.example.updatedsystem", "3.0", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, 20);
        install("com.example.system", "4.0", ApplicationInfo.FLAG_SYSTEM, 40);
        install("com.example.noversion", null, 0, 80);
        app.getPackageManager().setInstallerPackageName("com.example.user", "com.android.vending");
        // Usage stats are granted and recorded for com.example.user only, last used a minute ago.
        shadowOf(app).grantPermissions(Manifest.permission.PACKAGE_USAGE_STATS);
        long now = System.currentTimeMillis();
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                UsageStatsBuilder.newBuilder().setPackageName("com.example.user")
                        .setFirstTimeStamp(now - 3600_000).setLastTimeStamp(now - 60_000).setLastTimeUsed(now - 60_000).build());

        JSONObject report = SystemInfo.getData(app, "apps").getJSONObject("apps");

        JSONArray installed = report.getJSONArray("installed");
        Map<String, JSONObject> apps = new HashMap<>();
        for (int i = 0; i < installed.length(); i++) {
            apps.put(installed.getJSONObject(i).getString("package"), installed.getJSONObject(i));
        }
        // Four entries are expected: user, nostorage, updatedsystem and the app's own package. The
        // plain system app and the package without a version name are left out.
        assertEquals(4, apps.size());
        assertEquals(0, apps.get("com.example.nostorage").getLong("codeSize"));
        JSONObject user = apps.get("com.example.user");
        assertEquals("2.0", user.getString("version_name"));
        assertEquals(false, user.getBoolean("system_app"));
        assertEquals("com.android.vending", user.getString("installer"));
        assertEquals(now - 60_000, user.getLong("last_time_used"));
        assertEquals(10, user.getLong("codeSize"));
        assertEquals(5, user.getLong("dataSize"));
        assertEquals(1, user.getLong("cacheSize"));
        assertEquals(true, apps.get("com.example.updatedsystem").getBoolean("system_app"));
        // updatedsystem has no usage stats, so its last_time_used is 0.
        assertEquals(0, apps.get("com.example.updatedsystem").getLong("last_time_used"));
        assertEquals(true, apps.get("com.dortarix.manager.rt7").getBoolean("system_app"));
        // total_size sums code, data and cache over the listed apps: user gives 10+5+1 and
        // updatedsystem 20+5+1, for 42 in all, and the other two listed packages add nothing.
        assertEquals(10 + 20 + 2 * 6, report.getLong("total_size"));
    }

    @Test
    public void managerReportGivesVersionAndLastConfig() throws Exception {
        prefs.setConfigHash("abc123");
        JSONObject report = SystemInfo.getData(app, "manager").getJSONObject("manager");
        assertEquals("1.7.5-rt7", report.getString("version_name"));
        assertEquals(7706199, report.getInt("version_code"));
        assertEquals("8a11768", report.getString("version_sha"));
        assertEquals("abc123", report.getString("last_config_hash"));
        // With no completed config the time is still 0, which is reported as an empty string
        // rather than a formatted epoch.
        assertEquals("", report.getString("last_config_hash_time"));

        // Once a completion time is stored, it comes back formatted by ApiHelper.getFormattedTime
        // as ISO 8601 in UTC.
        prefs.setConfigCompletedTime(1797502530000L);
        assertEquals("2026-12-17T10:15:30Z",
                SystemInfo.getData(app, "manager").getJSONObject("manager").getString("last_config_hash_time"));
    }

    @Test
    public void reportsAreEmptyWithoutDeviceApi() throws Exception {
        prefs.setServerUrl("");
        // Without a server URL both known subsets give empty objects and the unknown name adds no
        // key. The expected string relies on the keys keeping the order in which they were put.
        assertEquals("{\"apps\":{},\"manager\":{}}", SystemInfo.getData(app, "apps", "manager", "unknown").toString());
    }
}

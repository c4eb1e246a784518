/*
 * Builds a JSON inventory of installed apps for device reporting. getData walks the installed
 * packages and drops unmodified system packages, except those under the com.dortarix prefix and a
 * short allow-list. For each remaining package it adds label, version, installer, enabled state,
 * last-use time and storage sizes. Last-use times are fetched once per call by getUsageStats,
 * which tries windows from thirty days down to twelve hours. Sizes come from AppSizeHelper through
 * a callback into the shared static queue, and getData blocks on that queue for each package
 * before moving on.
 */
package com.dortarix.manager.helpers.system;

import android.Manifest;
import android.app.ActivityManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.dortarix.manager.ManagerApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Apps {
    /**
     * Reassigned to a fresh queue for each package before its size is requested; the size callback
     * puts into it and getData takes from it.
     */
    private static LinkedBlockingQueue<PackageStats> queue;
    /**
     * System packages listed here are reported even when they are neither updated nor under the
     * com.dortarix prefix.
     */
    private static List<String> includedSystemPackages = new ArrayList<>(Arrays.asList("com.android.launcher3"));

    public static JSONObject getData(Context context) throws JSONException {
        JSONObject returnObject = new JSONObject();

        // Without a device API object an empty object is returned, with neither the installed nor
        // the total_size key.
        if (((ManagerApplication) context.getApplicationContext()).getDeviceApi() == null) {
            return returnObject;
        }

        JSONArray apps = new JSONArray();
        PackageManager packageManager = context.getPackageManager();
        // Running sum of code, data and cache bytes over every reported package whose size was
        // read, written out as total_size.
        long codeSizeTotal = 0;

        // Fetched once for all packages. The windows are tried in this order and the first
        // non-empty result is used, so the widest window that has any data wins.
        Map<String, UsageStats> stats = getUsageStats(context,
                TimeUnit.DAYS.toSeconds(30),
                TimeUnit.DAYS.toSeconds(14),
                TimeUnit.DAYS.toSeconds(7),
                TimeUnit.DAYS.toSeconds(1),
                TimeUnit.HOURS.toSeconds(24),
                TimeUnit.HOURS.toSeconds(12));

        for (PackageInfo info : packageManager.getInstalledPackages(0)) {

            if (info.versionName == null) {
                //Skip packages without a version name
                continue;
            }

            JSONObject app = new JSONObject();

            try {

                // A package that is gone between listing and this lookup throws
                // NameNotFoundException; the empty catch below then still appends an empty JSON
                // object for it.
                ApplicationInfo ai = packageManager.getApplicationInfo(info.packageName, 0);

                // A preinstalled app that was never updated has FLAG_SYSTEM only and is skipped
                // below. Once it has been updated it also carries FLAG_UPDATED_SYSTEM_APP and is
                // reported.
                boolean isSystemApp = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                boolean isUpdatedSystemApp = (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;

                // System apps are reported only if they were updated, carry the com.dortarix
                // prefix, or are listed in includedSystemPackages.
                if (isSystemApp && !isUpdatedSystemApp && !info.packageName.startsWith("com.dortarix") && !includedSystemPackages.contains(info.packageName)) {
                    //Ignore system apps and apps included in android
                    continue;
                }

                // This one package is reported with system_app true whatever its flags say.
                if (info.packageName.equals("com.dortarix.manager.rt7")) {
                    isSystemApp = true;
                }

                app.put("package", info.packageName);
                app.put("label", packageManager.getApplicationLabel(ai));
                app.put("version_name", info.versionName);
                app.put("version_code", info.versionCode);
                app.put("system_app", isSystemApp);
                // A null installer is written as an empty string, so the key is always present.
                String installer = packageManager.getInstallerPackageName(info.packageName);
                app.put("installer", installer == null ? "" : installer);
                app.put("enabled", ai.enabled);

                // stats is an empty map when the permission is missing, so every package then gets
                // last_time_used 0.
                UsageStats s = stats == null ? null : stats.get(info.packageName);
                if (s == null) {
                    app.put("last_time_used", 0);
                } else {
                    app.put("last_time_used", s.getLastTimeUsed());
                }

                // The callback writes through the static field, so the queue must exist before
                // getSize is called. On Android O and later the callback runs inside getSize and
                // the value is already waiting; earlier versions deliver it later through the
                // binder observer.
                queue = new LinkedBlockingQueue<>();
                AppSizeHelper helper = new AppSizeHelper(context, packageStats -> {
                    try {
                        queue.put(packageStats);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                });
                helper.getSize(info.packageName);

                try {
                    // Blocks until the callback has put this package's stats. An interrupt leaves
                    // out the size keys and keeps the package out of the total.
                    PackageStats packageStats = queue.take();

                    app.put("codeSize", packageStats.codeSize);
                    app.put("dataSize", packageStats.dataSize);
                    app.put("cacheSize", packageStats.cacheSize);

                    // Example: 40 MB of code, 12 MB of data and 3 MB of cache add 55 MB to the
                    // total.
                    codeSizeTotal += packageStats.codeSize + packageStats.dataSize + packageStats.cacheSize;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (PackageManager.NameNotFoundException nne) {
            }

            apps.put(app);
        }

        returnObject.put("installed", apps);
        returnObject.put("total_size", codeSizeTotal);

        return returnObject;
    }

    /**
     * Returns the aggregate for the first window that yields any entries, keyed by package name.
     * It returns an empty map when the usage-stats permission is not granted or every window is
     * empty. Each window ends now and starts lookBack seconds earlier; the int cast holds for
     * these values, since thirty days is 2,592,000 seconds.
     */
    private static Map<String, UsageStats> getUsageStats(Context context, long... lookBackSeconds) {

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.PACKAGE_USAGE_STATS)
                != PackageManager.PERMISSION_GRANTED)
            return Collections.emptyMap();

        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

        for (long lookBack : lookBackSeconds) {
            Calendar cal = Calendar.getInstance();
            long stopTime = cal.getTimeInMillis();
            cal.add(Calendar.SECOND, (int) (-1 * lookBack));

            Map<String, UsageStats> stats = usageStatsManager
                    .queryAndAggregateUsageStats(cal.getTimeInMillis(), stopTime);

            if (!stats.isEmpty()) return stats;
        }

        return Collections.emptyMap();
    }


    /**
     * Reads one package's code, data and cache sizes and hands them to the callback. Before
     * Android O it uses a PackageManager method found by reflection; from O on it uses
     * StorageStatsManager. When a lookup throws, the callback gets a PackageStats for the package
     * with zero sizes.
     */
    private static class AppSizeHelper {
        private Context context;
        private OnResultCallback callback;

        public AppSizeHelper(Context context, OnResultCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        public void getSize(String packageName) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                PackageManager pm = context.getPackageManager();
                try {
                    // getPackageSizeInfo is not public API, so it is looked up by reflection. Any
                    // failure is printed and reported as zero sizes.
                    Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                    getPackageSizeInfo.invoke(pm, packageName, new PackageStatsObserver());
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onPackage(new PackageStats(packageName));
                }
            } else {
                // The uid is looked up for the current user; each reflective helper yields -1 when
                // its call throws.
                int uid = getPackageUid(packageName, getCurrentUser());

                StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
                try {
                    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
                    StorageStats storageStats = storageStatsManager.queryStatsForUid(ai.storageUuid, uid);

                    PackageStats packageStats = new PackageStats(packageName);
                    // App, data and cache bytes are mapped onto the older PackageStats fields, so
                    // both branches hand the same type to the callback.
                    packageStats.codeSize = storageStats.getAppBytes();
                    packageStats.dataSize = storageStats.getDataBytes();
                    packageStats.cacheSize = storageStats.getCacheBytes();

                    callback.onPackage(packageStats);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onPackage(new PackageStats(packageName));
                }
            }
        }

        /**
         * Calls ActivityManager.getCurrentUser by reflection and returns -1 when that call throws.
         */
        private int getCurrentUser() {
            try {
                Method getCurrentUser = ActivityManager.class.getMethod("getCurrentUser");
                return (Integer) getCurrentUser.invoke(ActivityManager.class);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        private int getPackageUid(String packageName, int user) {
            try {
                PackageManager pm = context.getPackageManager();
                Method getPackageUid = pm.getClass().getMethod("getPackageUid", String.class, int.class);
                return (Integer) getPackageUid.invoke(pm, packageName, user);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        /**
         * Receives the result of the reflective size query on a binder thread and forwards it only
         * when it is non-null.
         */
        private class PackageStatsObserver extends IPackageStatsObserver.Stub {
            @Override
            public void onGetStatsCompleted(final PackageStats stats, final boolean succeeded) {
                if (stats != null) callback.onPackage(stats);
            }
        }

        /**
         * getData implements this with a lambda that puts the stats on the queue.
         */
        public interface OnResultCallback {
            void onPackage(PackageStats stats);
        }
    }
}

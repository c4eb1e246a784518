package com.dortarix.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.usage.IStorageStatsManager;
import android.app.usage.StorageStats;
import android.content.Intent;
import android.os.IDeviceIdleController;
import android.os.IInterface;

import com.dortarix.manager.services.CollectDataJobService;
import com.dortarix.manager.services.CollectDataService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for the parts of the host that Robolectric lacks, and the steps that Android takes on its
 * own: a "storagestats" service answering queryStatsForUid from storageStats (all zero for other
 * uids), a "deviceidle" service that records the packages added to its whitelist, and running the
 * pending job, a started service and the next alarm.
 */
public class Host {
    public static final Map<Integer, StorageStats> storageStats = new HashMap<>();
    public static final List<String> whitelisted = new ArrayList<>();
    private static final IInterface storageStatsService = service(IStorageStatsManager.class);
    private static final IInterface deviceIdleService = service(IDeviceIdleController.class);

    private static IInterface service(Class<? extends IInterface> type) {
        return (IInterface) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "queryStatsForUid":
                    return storageStats.getOrDefault((Integer) args[1], new StorageStats());
                case "addPowerSaveWhitelistApp":
                    whitelisted.add((String) args[0]);
                    return null;
                default:
                    return null;
            }
        });
    }

    public static void install() {
        storageStats.clear();
        whitelisted.clear();
        ShadowServiceManager.addBinderService("storagestats", IStorageStatsManager.class, storageStatsService);
        ShadowServiceManager.addBinderService("deviceidle", IDeviceIdleController.class, deviceIdleService);
    }

    /** Runs the job that the app scheduled, as JobScheduler would. */
    public static void runPendingJob(Application app) {
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        Robolectric.setupService(CollectDataJobService.class).onStartJob(new JobParameters(
                null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
    }

    /** Runs the service that the app started last and waits until it stops itself. */
    public static void runStartedService(Application app) throws InterruptedException {
        runService(shadowOf(app).getNextStartedService());
    }

    /** Fires the next alarm: starts the service that its PendingIntent names. */
    public static void fireAlarm(Application app) throws InterruptedException {
        runService(shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent());
    }

    private static void runService(Intent intent) throws InterruptedException {
        CollectDataService service = Robolectric.buildService(CollectDataService.class, intent).create().startCommand(0, 1).get();
        for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
    }
}

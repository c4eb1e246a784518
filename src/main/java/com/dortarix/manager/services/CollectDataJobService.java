/*
 * Triggers periodic and on-demand data collection by CollectDataService. scheduleJob first tries
 * to exempt the package from battery optimizations, then arms an exact wake-up alarm at the
 * configured report interval that starts CollectDataService directly. runJob instead queues a
 * near-immediate JobScheduler job that carries the requested subsets, and onStartJob forwards them
 * to CollectDataService.start. getPendingIntent builds the one intent used both to cancel and to
 * arm the alarm.
 */
package com.dortarix.manager.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.PowerManager;

import com.dortarix.manager.data.LocalSettingsPrefs;
import com.dortarix.manager.helpers.PowerManagerHelper;

import java.util.Arrays;

import timber.log.Timber;

public class CollectDataJobService extends JobService {
    private static final String TAG = "CollectDataJobService";
    public static final int JOB_ID = 5500;
    /**
     * Trigger time from the previous scheduleJob call, kept only for the log line; it is zero
     * until the first call in this process.
     */
    private static long lastTriggerAtMillis;

    public static void scheduleJob(Context context) {
        int interval = LocalSettingsPrefs.Companion.get(context).getReportInterval();
        long currentTimeMillis = System.currentTimeMillis();
        // The interval is in minutes and the 1000L makes the product a long; for example, 15
        // minutes gives a trigger 900,000 ms after now.
        long triggerAtMillis = currentTimeMillis + (interval * 60 * 1000L);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = context.getSystemService(PowerManager.class);
            // When the package is not yet exempt, a failure or missing helper during whitelisting
            // is only logged, and scheduling continues.
            boolean isIgnoringOptimizations = pm.isIgnoringBatteryOptimizations("com.dortarix.manager.rt7");
            if (!isIgnoringOptimizations) {
                try {
                    PowerManagerHelper powerManagerHelper = PowerManagerHelper.getInstance(context);
                    if (powerManagerHelper == null) {
                        Timber.tag(TAG).v("scheduleJob powerManagerHelper was null");
                    } else {
                        powerManagerHelper.addToWhitelist("com.dortarix.manager.rt7");
                    }
                    Timber.tag(TAG).d("disable BatteryOptimizations. Is now %s", pm.isIgnoringBatteryOptimizations("com.dortarix.manager.rt7"));
                } catch (Exception e) {
                    Timber.tag(TAG).e(e);
                }
            }
        }

        //Also use the alarm manager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling matches the equal PendingIntent from getPendingIntent, so any armed alarm is
        // removed before the new one is set and only one stays pending.
        alarmManager.cancel(getPendingIntent(context));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From M on the alarm may fire while the device is idle; older versions use setExact.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, getPendingIntent(context));
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, getPendingIntent(context));
        }

        Timber.tag(TAG).d("scheduleJob interval at " + interval + " minutes. Run at " + triggerAtMillis + " (" + (triggerAtMillis - currentTimeMillis) + "ms from now. lastTriggerAtMillis: " + lastTriggerAtMillis + ")");

        lastTriggerAtMillis = triggerAtMillis;
    }

    public static PendingIntent getPendingIntent(Context context) {
        // Request code 0 with the same service intent yields a matching PendingIntent on every
        // call; FLAG_IMMUTABLE is added from M on.
        return PendingIntent
                .getService(
                        context,
                        0,
                        new Intent(context, CollectDataService.class),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT
                );
    }

    private static JobInfo.Builder buildJob(Context context) {
        ComponentName serviceComponent = new ComponentName(context, CollectDataJobService.class);
        // Uses JOB_ID + 1, that is 5501, so each runJob call replaces any still-pending job with
        // that id. The job waits at least one second and is forced to run by three seconds.
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID + 1, serviceComponent);
        builder.setMinimumLatency(1000);
        builder.setOverrideDeadline(3000);
        // Don't care what kind of network we are on
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
        return builder;
    }

    /**
     * The subsets travel in the job extras as a string array and are read back in onStartJob.
     */
    public static void runJob(Context context, String... subsets) {
        PersistableBundle extras = new PersistableBundle();
        extras.putStringArray("subsets", subsets);
        JobInfo.Builder builder = buildJob(context);
        builder.setExtras(extras);
        Timber.tag(TAG).v("schedule CollectDataJobService for %s", Arrays.toString(subsets));
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
    }

    /**
     * Collects CollectDataService.defaultSubsets.
     */
    public static void runJob(Context context) {
        runJob(context, CollectDataService.defaultSubsets);
    }

    @Override
    public boolean onStartJob(JobParameters jobParams) {
        Timber.tag(TAG).v("onStartJob for CollectDataJobService");
        CollectDataService.start(this, jobParams.getExtras().getStringArray("subsets"));
        // Returning false marks the job finished at once, because the work continues inside
        // CollectDataService.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks JobScheduler to reschedule the job if it is stopped early.
        return true;
    }
}

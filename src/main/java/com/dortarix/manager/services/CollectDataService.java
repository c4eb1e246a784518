package com.dortarix.manager.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dortarix.manager.ManagerApplication;
import com.dortarix.manager.api.DeviceApi;
import com.dortarix.manager.helpers.system.SystemInfo;

import org.json.JSONException;

import timber.log.Timber;

/**
 * Collects the requested subsets off the main thread, sends them to the server and sets the next
 * alarm. The alarm starts it with no subsets, which means defaultSubsets.
 */
public class CollectDataService extends Service {
    private static final String TAG = "CollectDataService";
    public static final String[] defaultSubsets = {"apps", "manager"};

    public static void start(Context context, String[] subsets) {
        context.startService(new Intent(context, CollectDataService.class).putExtra("subsets", subsets));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String[] requested = intent == null ? null : intent.getStringArrayExtra("subsets");
        String[] subsets = requested == null ? defaultSubsets : requested;
        // Apps.getData blocks until each package's size arrives, so the work runs on its own thread.
        new Thread(() -> {
            try {
                DeviceApi deviceApi = ((ManagerApplication) getApplication()).getDeviceApi();
                if (deviceApi != null) {
                    deviceApi.sendReport(SystemInfo.getData(this, subsets));
                }
            } catch (JSONException e) {
                Timber.tag(TAG).e(e);
            }
            CollectDataJobService.scheduleJob(this);
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

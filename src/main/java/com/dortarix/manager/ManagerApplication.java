package com.dortarix.manager;

import android.app.Application;

import com.dortarix.manager.api.DeviceApi;
import com.dortarix.manager.data.LocalSettingsPrefs;
import com.dortarix.manager.services.CollectDataJobService;

import timber.log.Timber;

public class ManagerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());
        // A first report goes out at start; the service then sets the repeating alarm.
        CollectDataJobService.runJob(this);
    }

    /**
     * Returns the client of the management server, or null while no server URL is set.
     */
    public DeviceApi getDeviceApi() {
        String serverUrl = LocalSettingsPrefs.Companion.get(this).getServerUrl();
        return serverUrl.isEmpty() ? null : new DeviceApi(serverUrl);
    }
}

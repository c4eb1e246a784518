package com.dortarix.manager;

import android.app.Application;

import com.dortarix.manager.data.LocalSettingsPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here (see README): the app is created from the
 * manifest, with serverUrl set from the system property of that name; then the job that it
 * scheduled runs, the service that the job starts runs, and the alarm that the service set fires.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalSettingsPrefs.Companion.get(app).setServerUrl(System.getProperty("serverUrl", ""));
        Host.install();
        Host.runPendingJob(app);
        Host.runStartedService(app);
        Host.fireAlarm(app);
    }
}

/*
 * Sends one JSON report per call to the configured server URL by HTTP POST with a UTF-8 body, then
 * reads the answer's status. Connection errors and non-2xx statuses are logged through Timber and
 * never thrown, so a caller such as CollectDataService goes on to set its next alarm either way.
 */
package com.dortarix.manager.api;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * The client of the management server.
 */
public class DeviceApi {
    private static final String TAG = "DeviceApi";
    private final String serverUrl;

    public DeviceApi(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * POSTs a report to the server as JSON. A failure is only logged.
     */
    public void sendReport(JSONObject report) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            // The try-with-resources block closes the body stream before the status is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(report.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            connection.disconnect();
            // Integer division groups statuses by hundreds: 200 and 204 give 2 and pass silently,
            // while 404 gives 4 and is logged.
            if (status / 100 != 2) {
                Timber.tag(TAG).e("sendReport answered %d", status);
            }
        } catch (IOException e) {
            Timber.tag(TAG).e(e, "sendReport failed");
        }
    }
}

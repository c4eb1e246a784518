/*
 * Reports the manager app's own version fields and the state of its last applied configuration as
 * a JSON object. It returns an empty object when the application has no device API object. The
 * configuration hash and completion time come from LocalSettingsPrefs, and ApiHelper formats the
 * time.
 */
package com.dortarix.manager.helpers.system;

import android.content.Context;

import com.dortarix.manager.ManagerApplication;
import com.dortarix.manager.data.LocalSettingsPrefs;
import com.dortarix.manager.helpers.ApiHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class Manager {

    public static JSONObject getData(Context context) throws JSONException {
        JSONObject returnObject = new JSONObject();

        if (((ManagerApplication) context.getApplicationContext()).getDeviceApi() == null) {
            return returnObject;
        }

        returnObject.put("version_name", "1.7.5-rt7");
        returnObject.put("version_code", 7706199);
        returnObject.put("version_sha", "8a11768");

        LocalSettingsPrefs prefs = LocalSettingsPrefs.Companion.get(context);
        returnObject.put("last_config_hash", prefs.getConfigHash());

        long lastConfigUpdateTimeMillis = prefs.getConfigCompletedTime();
        // A stored time of zero or less means no configuration has completed yet. It is reported
        // as an empty string, which keeps the key present.
        if(lastConfigUpdateTimeMillis > 0){
            String lastConfigUpdateTime = ApiHelper.getFormattedTime(new Date(lastConfigUpdateTimeMillis));
            returnObject.put("last_config_hash_time", lastConfigUpdateTime);
        } else{
            returnObject.put("last_config_hash_time", "");
        }

        return returnObject;
    }
}

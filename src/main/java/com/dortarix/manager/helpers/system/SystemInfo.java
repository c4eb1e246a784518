/*
 * Builds one JSON object keyed by the requested subset names, each value taken from Apps.getData
 * or Manager.getData. Unknown names are skipped, and a name given twice is collected twice, the
 * later value replacing the first.
 */
package com.dortarix.manager.helpers.system;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the collected data: one key per known subset, each holding that subset's report.
 */
public class SystemInfo {

    public static JSONObject getData(Context context, String... subsets) throws JSONException {
        JSONObject returnObject = new JSONObject();

        for (String subset : subsets) {
            switch (subset) {
                case "apps":
                    returnObject.put(subset, Apps.getData(context));
                    break;
                case "manager":
                    returnObject.put(subset, Manager.getData(context));
                    break;
            }
        }

        return returnObject;
    }
}

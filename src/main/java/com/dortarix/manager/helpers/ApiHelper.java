package com.dortarix.manager.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ApiHelper {

    /**
     * Formats a time as the API expects it: ISO 8601 in UTC, e.g. 2026-12-17T10:15:30Z.
     */
    public static String getFormattedTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}

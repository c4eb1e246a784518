package com.dortarix.manager.data

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's local settings, kept in SharedPreferences.
 */
class LocalSettingsPrefs private constructor(private val prefs: SharedPreferences) {

    /** Hash of the last applied config, "" until a config is applied. */
    var configHash: String
        get() = prefs.getString("config_hash", "") ?: ""
        set(value) = prefs.edit().putString("config_hash", value).apply()

    /** When the last config completed, in ms, 0 until then. */
    var configCompletedTime: Long
        get() = prefs.getLong("config_completed_time", 0)
        set(value) = prefs.edit().putLong("config_completed_time", value).apply()

    /** Minutes between two reports. */
    var reportInterval: Int
        get() = prefs.getInt("report_interval", 15)
        set(value) = prefs.edit().putInt("report_interval", value).apply()

    /** The management server's address, "" until set. */
    var serverUrl: String
        get() = prefs.getString("server_url", "") ?: ""
        set(value) = prefs.edit().putString("server_url", value).apply()

    companion object {
        fun get(context: Context) =
            LocalSettingsPrefs(context.getSharedPreferences("local_settings", Context.MODE_PRIVATE))
    }
}

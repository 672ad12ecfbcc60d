package com.lanrator.companion.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Stores plain settings such as the server URL and username. Secrets and
 * cookies are kept separately in [SecureSecretStore].
 */
class AppPreferences(private val prefs: SharedPreferences) {

    /** Convenience constructor for production code (uses the default file). */
    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    )

    /**
     * Seeded from disk before the listener is registered; later changes arrive through the
     * listener.
     */
    private val _startTrackingOnBoot = MutableStateFlow(readStartTrackingOnBoot())
    /** Reacts immediately to toggles made anywhere in the app. */
    val startTrackingOnBootFlow: StateFlow<Boolean> = _startTrackingOnBoot.asStateFlow()

    private val _themeMode = MutableStateFlow(readThemeMode())
    /** Reacts immediately to theme changes made anywhere in the app. */
    val themeModeFlow: StateFlow<ThemeMode> = _themeMode.asStateFlow()

    /**
     * SharedPreferences holds listeners weakly, so this must stay a field or it could be collected
     * and stop firing. A null key, sent when the file is cleared, matches no branch and leaves
     * both flows unchanged.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            KEY_BOOT_START -> _startTrackingOnBoot.value = readStartTrackingOnBoot()
            KEY_THEME -> _themeMode.value = readThemeMode()
        }
    }

    /**
     * Property initializers and init blocks run in declaration order, so moving this block above
     * preferenceListener would register null.
     */
    init {
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    /**
     * Assigning null removes the key, since putString with a null value acts as remove.
     */
    var instanceUrl: String?
        get() = prefs.getString(KEY_URL, null)
        set(value) = prefs.edit().putString(KEY_URL, value).apply()

    var username: String?
        get() = prefs.getString(KEY_USERNAME, null)
        set(value) = prefs.edit().putString(KEY_USERNAME, value).apply()

    /** Whether location tracking is enabled. */
    var trackingEnabled: Boolean
        get() = prefs.getBoolean(KEY_TRACKING, false)
        set(value) = prefs.edit().putBoolean(KEY_TRACKING, value).apply()

    /** When true, tracking restarts automatically after a device reboot. */
    var startTrackingOnBoot: Boolean
        get() = readStartTrackingOnBoot()
        set(value) = prefs.edit().putBoolean(KEY_BOOT_START, value).apply()

    /** Record-interval target in seconds (1..10000, default 90). */
    var intervalSeconds: Int
        get() = prefs.getInt(KEY_INTERVAL, DEFAULT_INTERVAL_SECONDS)
        set(value) = prefs.edit()
            .putInt(KEY_INTERVAL, value.coerceIn(MIN_INTERVAL_SECONDS, MAX_INTERVAL_SECONDS))
            .apply()

    /** Accuracy threshold in meters (5..500, default 30). */
    var accuracyThresholdM: Int
        get() = prefs.getInt(KEY_ACCURACY_THRESHOLD, DEFAULT_ACCURACY_THRESHOLD_M)
        set(value) = prefs.edit()
            .putInt(
                KEY_ACCURACY_THRESHOLD,
                value.coerceIn(MIN_ACCURACY_THRESHOLD_M, MAX_ACCURACY_THRESHOLD_M)
            )
            .apply()

    /** Persisted last-known tracking error. */
    var lastTrackingError: String?
        get() = prefs.getString(KEY_LAST_ERROR, null)
        set(value) = prefs.edit().putString(KEY_LAST_ERROR, value).apply()

    /**
     * Disables tracking and clears the last tracking error. The API secret
     * lives in [SecureSecretStore].
     */
    fun clearSession() {
        // Both changes go in one apply(). The URL, username and other settings stay in place.
        prefs.edit().putBoolean(KEY_TRACKING, false).remove(KEY_LAST_ERROR).apply()
    }

    /** User-selected app theme; defaults to following the system. */
    var themeMode: ThemeMode
        get() = readThemeMode()
        set(value) = prefs.edit().putString(KEY_THEME, value.name).apply()

    /**
     * The enum name is stored, so renaming a constant sends old values to SYSTEM. A missing key
     * becomes an empty string, which valueOf rejects, and that also falls back to SYSTEM.
     */
    private fun readThemeMode(): ThemeMode =
        runCatching { ThemeMode.valueOf(prefs.getString(KEY_THEME, null).orEmpty()) }
            .getOrDefault(ThemeMode.SYSTEM)

    private fun readStartTrackingOnBoot(): Boolean = prefs.getBoolean(KEY_BOOT_START, false)

    companion object {
        private const val FILE_NAME = "lanrator_prefs"
        private const val KEY_URL = "instance_url"
        private const val KEY_USERNAME = "username"
        private const val KEY_TRACKING = "tracking_enabled"
        private const val KEY_BOOT_START = "start_tracking_on_boot"
        private const val KEY_INTERVAL = "interval_seconds"
        private const val KEY_ACCURACY_THRESHOLD = "accuracy_threshold_m"
        private const val KEY_LAST_ERROR = "last_tracking_error"
        private const val KEY_THEME = "theme_mode"
        const val DEFAULT_INTERVAL_SECONDS = 90
        const val MIN_INTERVAL_SECONDS = 1
        const val MAX_INTERVAL_SECONDS = 10000
        const val DEFAULT_ACCURACY_THRESHOLD_M = 30
        const val MIN_ACCURACY_THRESHOLD_M = 5
        const val MAX_ACCURACY_THRESHOLD_M = 500
    }
}

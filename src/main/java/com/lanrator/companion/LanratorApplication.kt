package com.lanrator.companion

import android.app.Application
import android.content.Context
import com.lanrator.companion.data.AppContainer
import com.lanrator.companion.tracking.LocationTrackingService
import com.lanrator.companion.tracking.NotificationHelper
import org.osmdroid.config.Configuration

class LanratorApplication : Application() {
    /**
     * Set once in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Built first because the tracking-state sync below reads both its preferences and its
        // tracking store.
        container = AppContainer(this)
        // Configure osmdroid with its own preferences and an app User-Agent.
        val prefs = getSharedPreferences("osmdroid", Context.MODE_PRIVATE)
        Configuration.getInstance().load(this, prefs)
        Configuration.getInstance().userAgentValue = "$packageName/${BuildConfig.VERSION_NAME}"
        // Sync tracking health with the saved setting and whether the service is running.
        container.trackingState.setTrackingHealth(
            container.preferences.trackingEnabled,
            LocationTrackingService.isRunning()
        )
        NotificationHelper.createChannel(this)
    }
}

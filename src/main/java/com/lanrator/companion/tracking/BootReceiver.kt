package com.lanrator.companion.tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.lanrator.companion.LanratorApplication

/** Resumes the foreground service after [Intent.ACTION_BOOT_COMPLETED] when the
 *  persisted "start tracking on boot" preference is on, a server is configured,
 *  and a username and secret exist; otherwise the app stays inert until the user
 *  launches it. */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast delivered to this receiver is ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        // The cast throws unless the application class is LanratorApplication.
        val container = (context.applicationContext as LanratorApplication).container
        val shouldAutoStart = BootStartDecision.shouldStartTrackingOnBoot(
            settingEnabled = container.preferences.startTrackingOnBoot,
            serverUrl = container.preferences.instanceUrl,
            hasCredentials = container.preferences.username != null && container.secrets.secret() != null,
        )
        if (!shouldAutoStart) return

        // If starting the service throws, the failure is kept in the tracking state and raised as
        // an alert rather than escaping the receiver. The user is told to open the app to restart
        // tracking.
        try {
            LocationTrackingService.start(context)
        } catch (e: RuntimeException) {
            // The service may fail to start from boot. Say so instead of staying silent.
            val problem = "Tracking did not resume after the reboot: " +
                "${e.message ?: "unknown error"}. Open Lanrator to start it."
            container.trackingState.recordTickError(problem)
            NotificationHelper.showError(context, problem)
        }
    }
}

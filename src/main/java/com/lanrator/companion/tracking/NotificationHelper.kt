package com.lanrator.companion.tracking

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.lanrator.companion.MainActivity

/** Creates the two notification channels and builds tracking-status
 *  notifications. */
object NotificationHelper {

    const val CHANNEL_ID = "lanrator_tracking"
    const val ERROR_CHANNEL_ID = "lanrator_errors"
    /**
     * Distinct ids keep the ongoing status notification and the error alert from replacing each
     * other.
     */
    const val NOTIFICATION_ID = 1001
    /**
     * Every error reuses this id, so a new error replaces the previous alert instead of stacking.
     */
    const val ERROR_NOTIFICATION_ID = 1002

    fun createChannel(context: Context) {
        // Without a NotificationManager this returns early, and neither channel is created.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel whose id already exists does not change its importance. Only the name
        // and description update, so repeated calls keep the user's settings.
        manager.createNotificationChannel(
            NotificationChannel(
                /* id = */ CHANNEL_ID,
                /* name = */ "Location tracking",
                /* importance = */ NotificationManager.IMPORTANCE_LOW,
            ).apply {
                // The name and description appear in the system notification settings.
                description = "Shows that Lanrator is reporting your location in the background."
            },
        )
        // A separate, higher-importance channel for tracking errors, so they
        // surface as an alert rather than only in the tracking-status text.
        manager.createNotificationChannel(
            NotificationChannel(
                /* id = */ ERROR_CHANNEL_ID,
                /* name = */ "Tracking problems",
                /* importance = */ NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "Errors that stop Lanrator from reporting your location."
            },
        )
    }

    /** Tapping the notification opens the [MainActivity] launcher activity. */
    fun build(context: Context, text: String): Notification =
        Notification.Builder(context, CHANNEL_ID)
            .setContentTitle("Lanrator tracking")
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .setContentIntent(contentIntent(context))
            .build()

    /** Posts a separate, dismissible notification for a tracking error, so it
     *  visibly surfaces instead of being buried in a text update of the ongoing
     *  notification. Its id is distinct from the ongoing one. No-ops when no
     *  [NotificationManager] is available. */
    fun showError(context: Context, text: String) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.notify(
            ERROR_NOTIFICATION_ID,
            Notification.Builder(context, ERROR_CHANNEL_ID)
                .setContentTitle("Lanrator tracking problem")
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setAutoCancel(true)
                .setContentIntent(contentIntent(context))
                .build(),
        )
    }

    /** The tap target for both notifications: the launcher activity. */
    private fun contentIntent(context: Context): PendingIntent {
        val appIntent = Intent(context, MainActivity::class.java)
        // Request code 0 and an identical intent give both notifications one shared PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes it in place, and FLAG_IMMUTABLE stops its intent from
        // being filled in by the sender.
        return PendingIntent.getActivity(
            context,
            0,
            appIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}

/*
 * Builds the status and settings screen: it shows the tracking state collected from the view
 * model, starts or stops LocationTrackingService, and edits the reporting interval, accuracy
 * threshold, start-at-boot flag and theme. Starting tracking walks a permission chain of three
 * launchers. requestStart launches the first step that is still missing, and each launcher's
 * result callback either launches the next step or starts the service, so one tap can lead through
 * several system dialogs. Denial messages go into local permissionMessage state, which the
 * tracking card shows. Every other setting is written back through view-model setters, and the
 * screen re-renders from the collected flows.
 */
package com.lanrator.companion.ui.screens

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lanrator.companion.data.AppPreferences
import com.lanrator.companion.data.ThemeMode
import com.lanrator.companion.tracking.LocationTrackingService
import com.lanrator.companion.ui.AppViewModel
import com.lanrator.companion.ui.Format
import com.lanrator.companion.ui.Permissions

@Composable
fun StatusScreen(viewModel: AppViewModel) {
    val context = LocalContext.current
    // Collected as Compose state, so any change to the status object recomposes the screen,
    // including the tracking switch and the diagnostic rows.
    val status by viewModel.status.collectAsState()
    val startTrackingOnBoot by viewModel.startTrackingOnBoot.collectAsState()
    val themeMode by viewModel.themeMode.collectAsState()
    // Raw text of the custom interval field, kept digits-only. It lives in remember and not
    // rememberSaveable, so a configuration change such as rotation clears it.
    var customInterval by remember { mutableStateOf("") }
    var customIntervalError by remember { mutableStateOf<String?>(null) }
    // Holds the latest permission denial text. The denial callbacks set it and requestStart clears
    // it, so an old denial is not shown after a new attempt.
    var permissionMessage by remember { mutableStateOf<String?>(null) }

    // Last step of the chain. The service starts whether or not the user grants permission,
    // because a denial only affects whether the notification is visible.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            permissionMessage = "Notification permission denied. Android may hide the tracking notification, but tracking will continue."
        }
        LocationTrackingService.start(context)
    }

    // A background denial does not stop the chain. Tracking still starts, and on Android 13 or
    // later the notification step comes first if that permission is missing.
    val backgroundLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            permissionMessage = "Background location denied. Tracking will only update while the app is open (degraded mode, not an error)."
        }
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // devices go straight to starting the service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || Permissions.hasNotifications(context)) {
            LocationTrackingService.start(context)
        } else {
            notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Declared after the other two launchers because its callback calls them, and a local val must
    // exist before a lambda can capture it. The same holds for backgroundLauncher using
    // notificationLauncher.
    val foregroundLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val foreground = result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        if (!foreground) {
            permissionMessage = "Location permission is required to track. Tracking was not started."
            // Ends the chain without starting the service, so status.tracking stays false and the
            // switch stays off.
            return@rememberLauncherForActivityResult
        }
        // ACCESS_BACKGROUND_LOCATION exists only from Android 10 (Q). Below that, foreground
        // access is enough and the chain skips to the notification check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Permissions.hasBackgroundLocation(context)) {
            backgroundLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Permissions.hasNotifications(context)) {
            notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            LocationTrackingService.start(context)
        }
    }

    // Walks the permission chain (foreground, background, notifications) and starts tracking once all are settled.
    fun requestStart(
        context: Context,
        foregroundLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
        backgroundLauncher: ManagedActivityResultLauncher<String, Boolean>,
        notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    ) {
        permissionMessage = null
        // Launches only the first missing step, and the callbacks above carry on from there.
        // Example: on Android 11, with foreground location granted and background missing, only
        // backgroundLauncher is launched, and its callback then decides between the notification
        // request and the service start.
        when {
            !Permissions.hasForegroundLocation(context) -> foregroundLauncher.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            )
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Permissions.hasBackgroundLocation(context) ->
                backgroundLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Permissions.hasNotifications(context) ->
                notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            else -> LocationTrackingService.start(context)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Status", style = MaterialTheme.typography.headlineSmall)

        Card {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("Tracking", style = MaterialTheme.typography.titleLarge)
                    // The checked state follows status.tracking rather than a local flag. Turning
                    // the switch on only starts the permission flow, and the switch shows on only
                    // once the reported status says tracking.
                    Switch(
                        checked = status.tracking,
                        onCheckedChange = { desired ->
                            if (desired) {
                                requestStart(context, foregroundLauncher, backgroundLauncher, notificationLauncher)
                            } else {
                                // Stopping needs no permission, so the service is stopped
                                // directly.
                                LocationTrackingService.stop(context)
                            }
                        },
                    )
                }
                // The resume button runs the same requestStart chain, so any permission that was
                // revoked in the meantime is requested again before the service starts.
                if (status.trackingNeedsResume) {
                    Text(
                        "Tracking was on but isn't running — tap to resume",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.error,
                    )
                    Button(
                        onClick = {
                            requestStart(context, foregroundLauncher, backgroundLauncher, notificationLauncher)
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Resume tracking") }
                }
                if (status.needsReauth) {
                    Text(
                        "Tracking stopped: the server rejected the sign-in repeatedly. The old API secret no longer works — log out below and sign in again.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                Text(
                    "Lanrator asks for foreground location, then background location, then notification permission. Background tracking needs the location foreground service and a persistent notification; denying background access still allows tracking while the app is open.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Stays visible until the next requestStart clears it.
                permissionMessage?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        }

        Card {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                StatusRow("Last fix", Format.time(status.lastFixAt))
                StatusRow("Last successful send", Format.time(status.lastSuccessfulSendAt))
                StatusRow("Points sent today", status.pointsSentToday.toString())
                StatusRow(
                    "Battery",
                    when {
                        status.batteryPercent == null -> "—"
                        status.charging == true -> "${status.batteryPercent}% (charging)"
                        else -> "${status.batteryPercent}%"
                    },
                )
                // Shown only when the status reports a held-back fix. The wording with the
                // threshold is used only when lastHeldThresholdM is also present.
                status.lastHeldAccuracyM?.let { held ->
                    Text(
                        status.lastHeldThresholdM?.let {
                            "Last fix held: accurate to $held m, threshold $it m. The map still shows the last good position."
                        } ?: "Last fix held: accurate to $held m.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                status.lastError?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        }

        // Interval control. The chips are quick presets; the custom field accepts
        // a whole number of seconds from 1 to 10000.
        Card {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Reporting interval", style = MaterialTheme.typography.titleMedium)
                Text(
                    "A change takes effect from the next report, without restarting tracking. Shorter intervals use more battery.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text("Current interval: ${viewModel.intervalSeconds}s", style = MaterialTheme.typography.bodyMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // A chip is selected only when the interval equals its value exactly, so a
                    // custom interval such as 45 selects no chip.
                    for (secs in listOf(60, 90, 120, 300)) {
                        FilterChip(
                            selected = viewModel.intervalSeconds == secs,
                            onClick = { viewModel.setInterval(secs) },
                            label = { Text("${secs}s") },
                        )
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = customInterval,
                        onValueChange = {
                            customInterval = it.filter(Char::isDigit)
                            customIntervalError = null
                        },
                        modifier = Modifier.weight(1f),
                        label = { Text("Interval (seconds)") },
                        placeholder = { Text("60") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                    Button(onClick = {
                        val n = customInterval.toIntOrNull()
                        if (n != null && n in AppPreferences.MIN_INTERVAL_SECONDS..AppPreferences.MAX_INTERVAL_SECONDS) {
                            // The field text is left in place after a successful set, and no error
                            // is shown.
                            viewModel.setInterval(n)
                        } else {
                            customIntervalError = "Enter a whole number from 1 to 10000."
                        }
                    }) { Text("Set") }
                }
                customIntervalError?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        }

        // Accuracy threshold: fixes less accurate than this are held back, so the
        // map keeps showing the last good position. Chips are quick presets around
        // the 30 m default.
        Card {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Accuracy threshold", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Fixes less accurate than this are held back, so the map keeps showing the last good position. A stricter threshold is more precise but updates less often — especially indoors. Default 30 m.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Same selection rule as the interval chips: a threshold value not in this
                    // list leaves every chip unselected.
                    for (meters in listOf(10, 20, 30, 50, 100)) {
                        FilterChip(
                            selected = viewModel.accuracyThresholdM == meters,
                            onClick = { viewModel.setAccuracyThreshold(meters) },
                            label = { Text("$meters m") },
                        )
                    }
                }
            }
        }

        // Start tracking at boot (opt-in): off by default.
        Card {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("Start tracking at boot", style = MaterialTheme.typography.titleMedium)
                    // Writes the new value through the view model. The switch changes only when
                    // the collected startTrackingOnBoot flow emits it.
                    Switch(checked = startTrackingOnBoot, onCheckedChange = { viewModel.setStartTrackingOnBoot(it) })
                }
                Text(
                    "When on, Lanrator resumes reporting automatically after the device restarts, provided it is signed in. Off by default; nothing is started at boot unless you turn this on.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // Appearance: the in-app theme choice. "System" follows the device;
        // Light/Dark override it.
        Card {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Appearance", style = MaterialTheme.typography.titleMedium)
                Text(
                    "System follows the device. Light and dark override it. The choice is saved and applies on the next launch too.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Pairs each ThemeMode with its label. The selected chip follows the collected
                    // themeMode flow.
                    for ((mode, label) in listOf(
                        ThemeMode.SYSTEM to "System",
                        ThemeMode.LIGHT to "Light",
                        ThemeMode.DARK to "Dark",
                    )) {
                        FilterChip(
                            selected = themeMode == mode,
                            onClick = { viewModel.setThemeMode(mode) },
                            label = { Text(label) },
                        )
                    }
                }
            }
        }

        // The service is stopped before the view-model logout runs.
        Button(
            onClick = {
                LocationTrackingService.stop(context)
                viewModel.logout()
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Log out") }
    }
}

/**
 * One row of the status card: the label sits at the start and the value at the end, with
 * SpaceBetween pushing them apart across the full width.
 */
@Composable
private fun StatusRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

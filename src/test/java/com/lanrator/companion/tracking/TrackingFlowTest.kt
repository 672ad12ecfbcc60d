/*
 * Runs the tracking features through the app's real entry points, with Robolectric acting as the
 * phone. Covered are the status screen reading TrackingStateStore, the switch that starts and
 * stops LocationTrackingService, the settings screen writing AppPreferences, resuming after boot,
 * and the resume prompt. ActivityScenario launches MainActivity, and the empty Compose rule only
 * finds and drives nodes in it. Started services do not run by themselves: the tests take the next
 * started intent from the shadow application and build the service from it where a tick is needed.
 * Persistence is checked by reading fresh AppContainer or AppPreferences instances after the
 * activity closes.
 */
package com.lanrator.companion.tracking

import android.Manifest
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.os.BatteryManager
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.lanrator.companion.AppTestBase
import com.lanrator.companion.MainActivity
import com.lanrator.companion.data.AppContainer
import com.lanrator.companion.data.AppPreferences
import com.lanrator.companion.data.ThemeMode
import com.lanrator.companion.net.SendResult
import com.lanrator.companion.stubs.StubLanratorServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 3 to 7 from the app's own starts, with Robolectric as the phone. */
@RunWith(RobolectricTestRunner::class)
class TrackingFlowTest : AppTestBase() {
    /**
     * The rule creates no activity of its own. It attaches to the one ActivityScenario launches,
     * so each test chooses when and how MainActivity starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val server = StubLanratorServer(mapOf("alice" to "wonderland")).start()

    @After
    fun stopServer() = server.stop()

    /**
     * Grants fine, coarse and background location plus notifications up front, so the switch and
     * resume paths that need them can go ahead.
     */
    private fun grantTrackingPermissions() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        Manifest.permission.POST_NOTIFICATIONS,
    )

    /**
     * Matches the toggleable node that has a sibling with the label text, which is the switch on
     * that label's row. It then scrolls the node into view so the click reaches it.
     */
    private fun switchNextTo(label: String) =
        compose.onNode(isToggleable() and hasAnySibling(hasText(label))).performScrollTo()

    /**
     * Each call takes the next recorded service start off Robolectric's queue, or returns null
     * when nothing was started since the last call.
     */
    private fun nextStartedService(): Intent? = shadowOf(app).nextStartedService

    @Test
    fun statusShowsWhatTheTrackingStoreHoldsAndTheErrorOutlivesARestart() {
        container.secrets.store("5e".repeat(32))
        // The order matters here. The Success counts one point today. The tick error is written
        // last, so it is the error shown and persisted. The auth-rejected stop is still reported
        // after the later Success.
        container.trackingState.recordAuthRejectedStop()
        container.trackingState.recordResult(SendResult.Success)
        container.trackingState.recordBattery(64, true)
        container.trackingState.recordAccuracyHold(80, 30)
        container.trackingState.recordTickError("Tracking tick failed: boom")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Points sent today")
            compose.onNodeWithText("1").assertExists()
            compose.onNodeWithText("64% (charging)").assertExists()
            compose.onNodeWithText("Last fix held: accurate to 80 m, threshold 30 m", substring = true).assertExists()
            compose.onNodeWithText("Tracking tick failed: boom").assertExists()
            compose.onNodeWithText("Tracking stopped: the server rejected the sign-in repeatedly", substring = true).assertExists()
        }
        // A new AppContainer reads the stored error back, which shows that lastError outlives the
        // in-memory store.
        assertEquals("Tracking tick failed: boom", AppContainer(app).trackingState.status.value.lastError)
    }

    @Test
    fun theSwitchStartsTheServiceWhoseTickReportsTheFixAndSwitchingOffStopsIt() {
        signIn(server)
        grantTrackingPermissions()
        deviceHasFix(52.52, 13.405, 8f)
        // The battery shadow reports 77% while charging. The tick should send these values with
        // the point, and the status screen should show them.
        shadowOf(app.getSystemService(BatteryManager::class.java)).apply {
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 77)
            setIsCharging(true)
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Points sent today")
            switchNextTo("Tracking").performClick()
            // The switch only requests a start. The test checks that the request targets the
            // service, then creates and starts the service from that same intent itself.
            val start = nextStartedService()!!
            assertEquals(LocationTrackingService::class.java.name, start.component!!.className)
            val service = Robolectric.buildService(LocationTrackingService::class.java, start).create().startCommand(0, 1)
            try {
                idleUntil { notificationText(NotificationHelper.NOTIFICATION_ID) == "Location reported successfully." }
                val point = server.pointsOf("alice").single()
                // Latitude, longitude and the 8f accuracy reach the server unchanged, with the
                // accuracy as 8.0.
                assertEquals(listOf(52.52, 13.405, 8.0), listOf(point.lat, point.lon, point.acc))
                assertEquals(77, point.batt)
                assertEquals(true, point.isCharging)
                assertEquals(1, container.trackingState.status.value.pointsSentToday)
                compose.waitForText("77% (charging)")

                switchNextTo("Tracking").performClick()
                val stop = nextStartedService()!!
                // Switching off sends ACTION_STOP rather than stopping the service directly.
                // Delivering that intent as start id 2 must turn the preference off and make the
                // service stop itself.
                assertEquals(LocationTrackingService.ACTION_STOP, stop.action)
                service.withIntent(stop).startCommand(0, 2)
                assertFalse(container.preferences.trackingEnabled)
                assertTrue(shadowOf(service.get()).isStoppedBySelf)
            } finally {
                service.destroy()
            }
        }
    }

    @Test
    fun settingsAreStoredAndReadBack() {
        container.secrets.store("5e".repeat(32))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Reporting interval")
            // Choosing a preset writes the interval to preferences at once, with no Set press.
            compose.onNodeWithText("120s").performScrollTo().performClick()
            assertEquals(120, container.preferences.intervalSeconds)
            // 0 and 10001 fall outside 1..10000, and the empty string is not a number. Each one
            // shows the range error and leaves the stored 120 untouched.
            for (bad in listOf("0", "10001", "")) {
                compose.onNodeWithText("Interval (seconds)").performScrollTo().performTextReplacement(bad)
                compose.onNodeWithText("Set").performScrollTo().performClick()
                compose.onNodeWithText("Enter a whole number from 1 to 10000.").assertExists()
                assertEquals(120, container.preferences.intervalSeconds)
            }
            compose.onNodeWithText("Interval (seconds)").performScrollTo().performTextReplacement("45")
            compose.onNodeWithText("Set").performScrollTo().performClick()
            compose.onNodeWithText("Current interval: 45s").assertExists()
            compose.onNodeWithText("50 m").performScrollTo().performClick()
            switchNextTo("Start tracking at boot").performClick()
            compose.onNodeWithText("Dark").performScrollTo().performClick()
        }
        // A new AppPreferences reads back what the screen stored, after the activity has closed.
        val stored = AppPreferences(app)
        assertEquals(45, stored.intervalSeconds)
        assertEquals(50, stored.accuracyThresholdM)
        assertTrue(stored.startTrackingOnBoot)
        assertEquals(ThemeMode.DARK, stored.themeMode)
    }

    @Test
    fun bootResumesTrackingOnlyWhenAskedToAndSignedIn() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        signIn(server)
        // The user is signed in but startTrackingOnBoot is still false, so the receiver starts
        // nothing.
        BootReceiver().onReceive(app, boot)
        assertNull(nextStartedService())

        container.preferences.startTrackingOnBoot = true
        BootReceiver().onReceive(app, boot)
        assertEquals(LocationTrackingService::class.java.name, nextStartedService()!!.component!!.className)

        // The system refuses a foreground start from the background.
        val refusing = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent?): ComponentName =
                throw IllegalStateException("not allowed from the background")
        }
        BootReceiver().onReceive(refusing, boot)
        val problem = "Tracking did not resume after the reboot: not allowed from the background. Open Lanrator to start it."
        assertEquals(problem, container.trackingState.status.value.lastError)
        assertEquals(problem, notificationText(NotificationHelper.ERROR_NOTIFICATION_ID))

        // Once the stored credentials are cleared, no service starts even with the boot setting
        // still on.
        container.secrets.clear()
        BootReceiver().onReceive(app, boot)
        assertNull(nextStartedService())
    }

    @Test
    fun trackingThatWasOnButIsNotRunningOffersResume() {
        container.secrets.store("5e".repeat(32))
        container.preferences.trackingEnabled = true
        grantTrackingPermissions()
        // Tracking is enabled but no LocationTrackingService exists here, which is the
        // enabled-but-not-running case that makes the screen offer a resume.
        app.onCreate() // the app's start after its process ended
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Tracking was on but isn't running — tap to resume")
            compose.onNodeWithText("Resume tracking").performScrollTo().performClick()
            // Resume sends a plain ACTION_START intent to the service, the same action the switch
            // uses.
            assertEquals(LocationTrackingService.ACTION_START, nextStartedService()!!.action)
        }
    }
}

/*
 * Exercises the History screen from MainActivity. Points are first recorded on the stub server
 * through LanratorClient. The test then checks that the list is newest first, that a place name
 * comes from the device geocoder and is stored in the place-name cache, and that Refresh brings in
 * a newly recorded point. The device geocoder is reached by reflection through private fields of
 * the activity's AppViewModel down to Robolectric's Geocoder shadow, so renaming any of those
 * fields breaks this test.
 */
package com.lanrator.companion.ui

import android.location.Address
import android.location.Geocoder
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.lanrator.companion.AppTestBase
import com.lanrator.companion.MainActivity
import com.lanrator.companion.net.LanratorClient
import com.lanrator.companion.net.LocationReport
import com.lanrator.companion.net.SendResult
import com.lanrator.companion.stubs.StubLanratorServer
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 8 from MainActivity against the server stand-in holding recorded points. */
@RunWith(RobolectricTestRunner::class)
class HistoryFlowTest : AppTestBase() {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val server = StubLanratorServer(mapOf("alice" to "wonderland")).start()

    @After
    fun stopServer() = server.stop()

    /** The device's geocoder backend (the host's part) answers for every place. */
    private fun deviceGeocoderAnswers(activity: MainActivity, address: Address) {
        // The chain of fields assumed is: the view model's `geocode` holds a
        // FallbackGeocodeLookup, its `primary` holds an AndroidGeocoderLookup, and its `geocoder`
        // holds the platform Geocoder. getDeclaredField throws if any name is missing.
        val viewModel = ViewModelProvider(activity)[AppViewModel::class.java]
        val fallback = AppViewModel::class.java.getDeclaredField("geocode").apply { isAccessible = true }.get(viewModel)
        val android = FallbackGeocodeLookup::class.java.getDeclaredField("primary").apply { isAccessible = true }.get(fallback)
        val geocoder = AndroidGeocoderLookup::class.java.getDeclaredField("geocoder").apply { isAccessible = true }.get(android)
        // From here on, the shadow answers every reverse lookup with this one address.
        shadowOf(geocoder as Geocoder).setFromLocation(listOf(address))
    }

    @Test
    fun historyListsTheServersPointsNewestFirstWithPlaceNamesAndRefreshes() {
        // signIn returns the secret, so the client below can record points as alice.
        val secret = signIn(server)
        val client = LanratorClient(server.url, server.sha256)
        fun record(lat: Double, lon: Double) =
            assertEquals(SendResult.Success, client.recordLocation("alice", secret, LocationReport(lat, lon, 5.0, 77, true)))
        record(48.85, 2.35)
        record(52.52, 13.405)
        val place = Address(Locale.US).apply {
            setAddressLine(0, "Pariser Platz 1, Berlin")
            locality = "Berlin"
            countryName = "Germany"
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { deviceGeocoderAnswers(it, place) }
            compose.onNodeWithText("History").performClick()
            compose.waitForText("52.52000, 13.40500")
            // A smaller top coordinate is higher on screen, so this comparison checks that the
            // later-recorded point is listed first.
            val newer = compose.onNodeWithText("52.52000, 13.40500").fetchSemanticsNode().boundsInRoot.top
            val older = compose.onNodeWithText("48.85000, 2.35000").fetchSemanticsNode().boundsInRoot.top
            assertTrue(newer < older)
            // The locality "Berlin" already appears in the address line, so it is not repeated in
            // the formatted name.
            compose.waitForText("Pariser Platz 1, Berlin, Germany")
            // Both points were recorded with 77% and charging, so each row shows that battery
            // text.
            assertEquals(2, compose.onAllNodesWithText("77% (charging)").fetchSemanticsNodes().size)
            // The name is stored under the rounded coordinate key, so it is found again without
            // another lookup.
            assertEquals("Pariser Platz 1, Berlin, Germany", container.placeNames.loadAll()[geocodeCacheKey(52.52, 13.405)])

            record(40.7128, -74.006)
            compose.onNodeWithContentDescription("Refresh").performClick()
            // The list keeps its place, so the new newest point comes in above it.
            compose.waitUntil(10_000) {
                compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
                compose.onAllNodesWithText("40.71280, -74.00600").fetchSemanticsNodes().isNotEmpty()
            }
        }
    }
}

/*
 * Robolectric tests of the preference and place-name stores. They write the stores'
 * SharedPreferences files directly to set up states that the setters alone would not reach.
 */
package com.lanrator.companion.data

import com.lanrator.companion.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoresTest : AppTestBase() {
    @Test
    fun preferencesClampTheirRangesAndFallBackToTheSystemTheme() {
        val preferences = AppPreferences(app)
        // The expected range is 1 to 10_000 seconds: 0 comes back as 1, and 20_000 as 10_000.
        preferences.intervalSeconds = 0
        assertEquals(1, preferences.intervalSeconds)
        preferences.intervalSeconds = 20_000
        assertEquals(10_000, preferences.intervalSeconds)
        // Accuracy is expected to clamp to 5 to 500 metres.
        preferences.accuracyThresholdM = 1
        assertEquals(5, preferences.accuracyThresholdM)
        preferences.accuracyThresholdM = 1_000
        assertEquals(500, preferences.accuracyThresholdM)
        // Writes an unknown theme name under the stored key. commit makes it visible at once, and
        // reading it must fall back to SYSTEM instead of failing.
        app.getSharedPreferences("lanrator_prefs", 0).edit().putString("theme_mode", "SEPIA").commit()
        assertEquals(ThemeMode.SYSTEM, preferences.themeMode)
    }

    @Test
    fun clearingTheSessionKeepsTheAddressAndUsername() {
        val preferences = AppPreferences(app)
        preferences.instanceUrl = "https://lanrator.example"
        preferences.username = "alice"
        preferences.trackingEnabled = true
        preferences.lastTrackingError = "boom"
        // Expected to drop the tracking flag and the last error while keeping the address and
        // username.
        preferences.clearSession()
        assertEquals("https://lanrator.example", preferences.instanceUrl)
        assertEquals("alice", preferences.username)
        assertFalse(preferences.trackingEnabled)
        assertNull(preferences.lastTrackingError)
    }

    @Test
    fun placeNamesStopGrowingAtTheCapButKnownKeysStillUpdate() {
        val store = PlaceNameStore(app)
        // Fills the file to 2_000 entries directly, which this test treats as the cap.
        val editor = app.getSharedPreferences("lanrator_place_names", 0).edit()
        for (i in 0 until 2_000) editor.putString("key$i", "place $i")
        editor.commit()
        // At the cap a new key is not stored.
        store.save("new", "New place")
        assertNull(store.loadAll()["new"])
        // An existing key is still overwritten, and the count stays at 2_000.
        store.save("key7", "Renamed")
        assertEquals("Renamed", store.loadAll()["key7"])
        assertEquals(2_000, store.loadAll().size)
    }
}

/*
 * Tests the history helpers and AppViewModel's history loading. The plain tests cover row keys for
 * repeated points, the empty-state decision, the device-then-fallback geocoder order, turning
 * Nominatim replies into names, and place-name formatting and cache keys. HistoryViewModelTest
 * runs under Robolectric with an injected clock. It checks the history TTL, the messages for no
 * sign-in and an expired session, and a place name reused without a second lookup and still
 * present in a new view model.
 */
package com.lanrator.companion.ui

import com.lanrator.companion.AppTestBase
import com.lanrator.companion.net.LocationDto
import com.lanrator.companion.ui.screens.PointsEmptyState
import com.lanrator.companion.ui.screens.emptyPointsState
import com.lanrator.companion.ui.screens.newestFirstKeyed
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

class HistoryListRulesTest {
    @Test
    fun repeatedPointsGetDistinctKeysNewestFirst() {
        val a = LocationDto(1.0, 2.0, "t1")
        val b = LocationDto(3.0, 4.0, "t2")
        // Keys are "time|lat|lon" and the list is reversed, so [a, a, b] becomes t2, t1, t1. The
        // second copy of a repeated key gets a "#1" suffix to keep the keys unique.
        assertEquals(
            listOf("t2|3.0|4.0", "t1|1.0|2.0", "t1|1.0|2.0#1"),
            newestFirstKeyed(listOf(a, a, b)).map { it.key },
        )
    }

    @Test
    fun onlyAFinishedErrorFreeEmptyLoadIsEmpty() {
        // NoPoints is returned only for an empty list that is not loading and has no error.
        // Loading, an error or any points all give Hidden.
        assertEquals(PointsEmptyState.NoPoints, emptyPointsState(emptyList(), false, null))
        assertEquals(PointsEmptyState.Hidden, emptyPointsState(emptyList(), true, null))
        assertEquals(PointsEmptyState.Hidden, emptyPointsState(emptyList(), false, "Could not load history"))
        assertEquals(PointsEmptyState.Hidden, emptyPointsState(listOf(LocationDto(1.0, 2.0)), false, null))
    }
}

class PlaceNameRulesTest {
    /**
     * Counts its calls and returns answer(), which may throw, so it can stand in for either lookup
     * in the fallback chain.
     */
    private class Fixed(val answer: () -> String?) : GeocodeLookup {
        var calls = 0
        override suspend fun placeName(lat: Double, lon: Double): String? {
            calls++
            return answer()
        }
    }

    @Test
    fun theFallbackIsAskedOnlyWhenTheDeviceGeocoderHasNoName() = runBlocking {
        val fallback = Fixed { "Fallback" }
        assertEquals("Device", FallbackGeocodeLookup(Fixed { "Device" }, fallback).placeName(1.0, 2.0))
        assertEquals(0, fallback.calls)
        // A null or an IOException from the device lookup sends the request on to the fallback. If
        // the fallback also fails, the result is null. A CancellationException from the device
        // lookup is rethrown instead of being treated as a failure.
        assertEquals("Fallback", FallbackGeocodeLookup(Fixed { null }, fallback).placeName(1.0, 2.0))
        assertEquals("Fallback", FallbackGeocodeLookup(Fixed { throw IOException("no backend") }, fallback).placeName(1.0, 2.0))
        assertNull(FallbackGeocodeLookup(Fixed { null }, Fixed { throw IOException("offline") }).placeName(1.0, 2.0))
        assertThrows(CancellationException::class.java) {
            runBlocking { FallbackGeocodeLookup(Fixed { throw CancellationException() }, fallback).placeName(1.0, 2.0) }
        }
        Unit
    }

    @Test
    fun nominatimsAddressBecomesAPlaceName() = runBlocking {
        val server = MockWebServer()
        // The four responses are used in order: a full address, a village-only address, an error
        // body and a 503.
        server.enqueue(MockResponse().setBody("""{"address":{"road":"Rue de Rivoli","city":"Paris","state":"Île-de-France","country":"France"}}"""))
        server.enqueue(MockResponse().setBody("""{"address":{"village":"Giverny","country":"France"}}"""))
        server.enqueue(MockResponse().setBody("""{"error":"Unable to geocode"}"""))
        server.enqueue(MockResponse().setResponseCode(503))
        val lookup = NominatimGeocoderLookup(baseUrl = server.url("/").toString())
        // Road, city, state and country are joined with ", ". In the next reply, village stands in
        // for the missing city.
        assertEquals("Rue de Rivoli, Paris, Île-de-France, France", lookup.placeName(48.86, 2.33))
        val request = server.takeRequest()
        assertEquals("/reverse", request.requestUrl!!.encodedPath)
        assertEquals("48.86", request.requestUrl!!.queryParameter("lat"))
        assertEquals("2.33", request.requestUrl!!.queryParameter("lon"))
        assertEquals("jsonv2", request.requestUrl!!.queryParameter("format"))
        assertEquals("com.lanrator.companion/1.4", request.getHeader("User-Agent"))
        assertEquals("Giverny, France", lookup.placeName(49.07, 1.53))
        // The error body and the 503 both give null instead of throwing.
        assertNull(lookup.placeName(0.0, 0.0))
        assertNull(lookup.placeName(0.0, 0.0))
        server.shutdown()
    }

    @Test
    fun placeNamesSkipBlankAndRepeatedPartsAndNearbyPointsShareAKey() {
        // "Berlin" repeats the address line and " " is blank, so both are dropped. When every part
        // is blank or null, the result is null.
        assertEquals("Pariser Platz 1, Berlin, Germany", formatPlaceName("Pariser Platz 1, Berlin", "Berlin", " ", "Germany"))
        assertNull(formatPlaceName(null, "", "  ", null))
        // Coordinates are rounded to four decimals, so points about a metre apart share one cache
        // key.
        assertEquals(geocodeCacheKey(52.520001, 13.404999), geocodeCacheKey(52.52, 13.405))
        assertEquals("52.5200,13.4050", geocodeCacheKey(52.52, 13.405))
    }
}

/** AppViewModel with its real state and client: history TTL, errors and place-name caching. */
@RunWith(RobolectricTestRunner::class)
class HistoryViewModelTest : AppTestBase() {
    @Test
    fun historyWaitsOutItsTtlUnlessForcedAndExplainsAnExpiredSession() {
        val server = tlsServer()
        var now = 100_000L
        val viewModel = AppViewModel(app, now = { now })
        viewModel.loadHistory()
        // No instance URL is set yet, so loading fails with this message and sends no request.
        assertEquals("Not signed in. Complete Setup first.", viewModel.historyMessage)

        container.preferences.instanceUrl = server.baseUrl()
        // The pin is stored for localhost, so the client accepts the mock's self-signed TLS
        // certificate.
        container.fingerprints.store("localhost", certificateSha256)
        server.enqueue(MockResponse().setBody("""{"locations":[{"lat":1.0,"lon":2.0}]}"""))
        viewModel.loadHistory()
        idleUntil { !viewModel.historyLoading }
        assertEquals(listOf(LocationDto(1.0, 2.0)), viewModel.history)
        // The next load comes 59,999 ms after the first and makes no request. At exactly 60,000 ms
        // a request goes out and gets the 401.
        now += 59_999
        viewModel.loadHistory()
        now += 1
        server.enqueue(MockResponse().setResponseCode(401))
        viewModel.loadHistory()
        idleUntil { !viewModel.historyLoading }
        assertEquals("Your session expired. Sign in again from Setup to see history.", viewModel.historyMessage)
        server.enqueue(MockResponse().setBody("{}"))
        // Only 0 ms have passed since the 401 load, so only force sends this third request. The
        // "{}" body yields an empty list.
        viewModel.loadHistory(force = true)
        idleUntil { !viewModel.historyLoading }
        assertEquals(emptyList<LocationDto>(), viewModel.history)
        assertEquals(3, server.requestCount)
        server.shutdown()
    }

    @Test
    fun aPlaceIsLookedUpOnceAndItsNameIsThereAtTheNextStart() {
        var calls = 0
        val lookup = object : GeocodeLookup {
            override suspend fun placeName(lat: Double, lon: Double): String? = "Paris".also { calls++ }
        }
        val point = LocationDto(48.85, 2.35)
        val viewModel = AppViewModel(app, geocode = lookup)
        // Two calls are made before the lookup finishes and a third after it has. The lookup still
        // runs only once, and a new AppViewModel reads the name back from the stored cache.
        viewModel.loadPlaceName(point)
        viewModel.loadPlaceName(point)
        idleUntil { viewModel.placeNames.isNotEmpty() }
        viewModel.loadPlaceName(point)
        assertEquals(1, calls)
        assertEquals("Paris", AppViewModel(app, geocode = lookup).placeNames[geocodeCacheKey(48.85, 2.35)])
    }
}

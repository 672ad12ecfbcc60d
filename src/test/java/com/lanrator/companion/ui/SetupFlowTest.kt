/*
 * Drives MainActivity's setup screen through the Compose test rule against a local HTTPS stub
 * server, covering checking and pinning a certificate, signing in, and logging out. Each test gets
 * its own stub with one account, alice/wonderland. The stub is started when the test instance is
 * built and stopped after the test. signIn pins the stub's fingerprint, then fills in and submits
 * the form. The tests check what the screen shows and the state kept in the container and on the
 * stub.
 */
package com.lanrator.companion.ui

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.lanrator.companion.AppTestBase
import com.lanrator.companion.MainActivity
import com.lanrator.companion.net.CertificateFingerprint
import com.lanrator.companion.stubs.StubLanratorServer
import com.lanrator.companion.tracking.LocationTrackingService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1, 2 and 9 from MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SetupFlowTest : AppTestBase() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Port 0 lets the system pick a free port. Each stub instance builds its own certificate, so
     * the fingerprint differs from one test to the next.
     */
    private val server = StubLanratorServer(mapOf("alice" to "wonderland")).start()

    @After
    fun stopServer() = server.stop()

    /**
     * Scrolling first matters because the button may lie below the visible part of the form.
     */
    private fun checkCertificate(url: String) {
        compose.onNodeWithText("Server address").performTextReplacement(url)
        compose.onNodeWithText("Check server certificate").performScrollTo().performClick()
    }

    private fun signIn() {
        // Pinning the stub's fingerprint under localhost first lets the connection to its
        // self-signed certificate be accepted; without a pin, sign-in ends in a certificate
        // rejection.
        container.fingerprints.store("localhost", server.sha256)
        compose.onNodeWithText("Server address").performTextReplacement(server.url)
        compose.onNodeWithText("Account username").performTextInput("alice")
        compose.onNodeWithText("Password").performTextInput("wonderland")
        // Clicks the first toggleable node on the form, so adding a switch or checkbox above it
        // would change what this step toggles.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        compose.onNodeWithText("Connect").performScrollTo().performClick()
        // Returns only once the logged-in screen, which carries Log out, is showing; the other
        // tests start from that screen.
        compose.waitForText("Log out")
    }

    @Test
    fun certificateCheckShowsUntrustedFingerprintPinsItAndWarnsWhenItChanges() {
        compose.onNodeWithText("Connect to Lanrator").assertExists()
        checkCertificate(server.url)
        // The stub's certificate is self-signed and not yet pinned, so the check reports it as
        // untrusted.
        compose.waitForText("NOT trusted by this device. Review the fingerprint")
        // The stub builds its certificate with common name localhost, which is what this subject
        // line shows.
        compose.onNodeWithText("Subject: CN=localhost").assertExists()
        compose.onNodeWithText(server.sha256).assertExists()

        // Toggling the first switch after the check stores the shown fingerprint as the pin for
        // localhost, which the next line confirms.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        assertTrue(CertificateFingerprint.matches(server.sha256, container.fingerprints.pinFor("localhost")!!))

        // A second stub builds its own certificate, so the same host, localhost, now presents a
        // fingerprint different from the pinned one. It needs no accounts because no sign-in
        // happens.
        val other = StubLanratorServer(emptyMap()).start()
        try {
            checkCertificate(other.url)
            compose.waitForText("does NOT match the one previously accepted for localhost")
        } finally {
            other.stop()
        }
    }

    @Test
    fun connectSignsInRegistersTheSecretAndShowsStatus() {
        signIn()
        val secret = container.secrets.secret()
        // The secret must be 64 lowercase hex digits, and the next line checks that the stub
        // received that same value for alice.
        assertTrue(secret!!.matches(Regex("[0-9a-f]{64}")))
        assertEquals(secret, server.secretOf("alice"))
        assertNotNull(container.secrets.session())
        assertEquals(server.url, container.preferences.instanceUrl)
        assertEquals("alice", container.preferences.username)
        compose.onNodeWithText("Points sent today").assertExists()
    }

    @Test
    fun logOutClearsTheSessionAndReturnsToSetup() {
        signIn()
        compose.onNodeWithText("Log out").performScrollTo().performClick()
        compose.waitForText("Connect to Lanrator")
        // Robolectric records each started service, and nextStartedService removes the oldest one.
        // This line therefore expects the stop action to be the first service start recorded in
        // the test.
        assertEquals(LocationTrackingService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        assertNull(container.secrets.secret())
        assertNull(container.secrets.session())
        assertFalse(container.preferences.trackingEnabled)
        // The address and username stay filled in after log out, while the secret, session and
        // tracking flag are cleared.
        compose.onNodeWithText(server.url).assertExists()
        compose.onNodeWithText("alice").assertExists()
    }
}

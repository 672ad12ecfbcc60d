/*
 * Exercises AppViewModel directly, without any screen, to check the messages it sets when the
 * certificate probe or sign-in fails. The probe cases cover a blank address, a plain http address
 * and a port with nothing listening. The sign-in cases run three completeSetup calls in a row
 * against one mock TLS server. The first call has no pin; the later ones have a pin and queued
 * responses.
 */
package com.lanrator.companion.ui

import com.lanrator.companion.AppTestBase
import java.net.ServerSocket
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AppViewModel with its real state, client and probe: the failures around jobs 1 and 2. */
@RunWith(RobolectricTestRunner::class)
class SetupRulesTest : AppTestBase() {
    /**
     * lazy defers building the view model to its first use inside a test body, after any setup
     * that runs before the test.
     */
    private val viewModel by lazy { AppViewModel(app) }

    @Test
    fun certificateCheckExplainsABadAddressPlainHttpAndAnUnreachableHost() {
        val invalid = "Enter a valid instance URL (https://host). Plain http:// is not supported."
        viewModel.onUrlChanged("   ")
        viewModel.probeCertificate()
        assertEquals(invalid, viewModel.setupMessage)
        viewModel.onUrlChanged("http://localhost:8443")
        viewModel.probeCertificate()
        assertEquals(invalid, viewModel.setupMessage)

        // Binding port 0 and closing the socket at once yields a port that usually has nothing
        // listening, so the probe's connection fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        // An address without a scheme is accepted, and the failure message names it as host:port.
        viewModel.onUrlChanged("localhost:$closedPort")
        viewModel.probeCertificate()
        idleUntil { !viewModel.busy }
        assertTrue(viewModel.setupMessage!!.startsWith("Could not read the certificate from localhost:$closedPort. Could not reach"))
        assertNull(viewModel.certificateInfo)
    }

    @Test
    fun signInFailuresSayWhyAndKeepThePassword() {
        val server = tlsServer()
        try {
            viewModel.onUrlChanged(server.baseUrl())
            viewModel.onUsernameChanged("alice")
            viewModel.onPasswordChanged("wonderland")

            // No pin yet: the certificate-rejected path.
            viewModel.completeSetup()
            // No response is queued before this attempt, which is expected to end in the
            // certificate rejection.
            idleUntil { !viewModel.busy }
            assertTrue(viewModel.certificateRejected)
            assertTrue(viewModel.setupMessage!!.startsWith("Could not establish a trusted connection to the instance"))

            // With the mock server's certificate pinned for localhost, the handshake passes and
            // the queued 401 answers the login.
            container.fingerprints.store("localhost", certificateSha256)
            server.enqueue(MockResponse().setResponseCode(401))
            viewModel.completeSetup()
            idleUntil { !viewModel.busy }
            assertEquals("Login failed: wrong username or password.", viewModel.setupMessage)

            // Responses are served in queue order, so the login gets the session cookie and the
            // token update that follows gets 500.
            server.enqueue(MockResponse().addHeader("Set-Cookie", "session=abc; Path=/"))
            server.enqueue(MockResponse().setResponseCode(500))
            viewModel.completeSetup()
            idleUntil { !viewModel.busy }
            assertEquals("The instance returned an unexpected status (500) while updating the API token.", viewModel.setupMessage)
            // A failed token update keeps the password in the form and saves no secret, even
            // though the login step succeeded.
            assertEquals("wonderland", viewModel.password)
            assertFalse(viewModel.loggedIn)
            assertNull(container.secrets.secret())
        } finally {
            server.shutdown()
        }
    }
}

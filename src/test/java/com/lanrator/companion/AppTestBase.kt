package com.lanrator.companion

import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.lanrator.companion.data.AppContainer
import com.lanrator.companion.net.CertificateFingerprint
import com.lanrator.companion.net.LanratorClient
import com.lanrator.companion.net.LoginResult
import com.lanrator.companion.net.TokenResult
import com.lanrator.companion.stubs.InMemoryAndroidKeyStore
import com.lanrator.companion.stubs.StubLanratorServer
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Robolectric creates the manifest's application before @Before: the keystore goes in first. */
abstract class AppTestBase {
    val app: LanratorApplication get() = ApplicationProvider.getApplicationContext()
    val container: AppContainer get() = app.container

    /**
     * Robolectric makes a new application for each test in one process, but the shared
     * AndroidViewModelFactory keeps the one it first saw; each test ends as its process would.
     */
    @After
    fun forgetViewModelFactory() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
    }

    /** Signs [username] in on [server] as Setup does, and stores what Setup stores. */
    fun signIn(server: StubLanratorServer, username: String = "alice", password: String = "wonderland"): String {
        val secret = "5e".repeat(32)
        val client = LanratorClient(server.url, server.sha256)
        check(client.login(username, password) == LoginResult.Success)
        check(client.setApiToken(secret) == TokenResult.Success)
        container.fingerprints.store("localhost", server.sha256)
        container.preferences.instanceUrl = server.url
        container.preferences.username = username
        container.secrets.store(secret)
        container.secrets.storeSession(client.sessionCookieValue()!!)
        return secret
    }

    /** The device's GPS has a fix taken just now (the host's part). */
    fun deviceHasFix(lat: Double, lon: Double, accuracyM: Float) {
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat
                longitude = lon
                accuracy = accuracyM
                time = System.currentTimeMillis()
            },
        )
    }

    /** The text of the app's notification [id], if it is showing. */
    fun notificationText(id: Int): String? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)
            ?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /** Runs the main looper until [condition] holds (view model work comes back through it). */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) fail("condition not met in $timeoutMs ms")
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun installKeystore() = InMemoryAndroidKeyStore.install()

        /** A self-signed certificate for localhost, as a self-hosted server has. */
        val certificate: HeldCertificate = HeldCertificate.Builder()
            .commonName("localhost")
            .addSubjectAlternativeName("localhost")
            .build()
        val certificateSha256: String = CertificateFingerprint.sha256(certificate.certificate)

        /** MockWebServer over TLS with [certificate]; its base URL is [baseUrl]. */
        fun tlsServer(): MockWebServer = MockWebServer().apply {
            useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
            start()
        }

        /** Waits until a node shows [text]; prints the screen when it never does. */
        fun ComposeTestRule.waitForText(text: String) {
            try {
                waitUntil(10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
            } catch (e: ComposeTimeoutException) {
                println(onRoot().printToString(Int.MAX_VALUE))
                throw e
            }
        }

        fun MockWebServer.baseUrl(): String = "https://localhost:$port"
    }
}

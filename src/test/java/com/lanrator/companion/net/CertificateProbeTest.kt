/*
 * Points CertificateProbe at a raw local ServerSocket on an ephemeral port and checks the
 * IOException message for two failures.
 */
package com.lanrator.companion.net

import java.io.IOException
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CertificateProbeTest {
    @Test
    fun aServerThatEndsTheHandshakeWithoutACertificateIsReported() {
        ServerSocket(0).use { listener ->
            thread { listener.accept().use { it.getInputStream().read() } }
            val error = assertThrows(IOException::class.java) {
                CertificateProbe.probe("127.0.0.1", listener.localPort)
            }
            assertEquals("127.0.0.1:${listener.localPort} did not present a certificate", error.message)
        }
    }

    @Test
    fun aServerThatNeverAnswersTimesOut() {
        // No thread accepts or answers, so no handshake bytes come back and the 300 ms timeout
        // ends the probe.
        ServerSocket(0).use { listener ->
            val error = assertThrows(IOException::class.java) {
                CertificateProbe.probe("127.0.0.1", listener.localPort, timeoutMs = 300)
            }
            assertTrue(error.message!!.startsWith("Could not reach 127.0.0.1:${listener.localPort} to read its certificate"))
        }
    }
}

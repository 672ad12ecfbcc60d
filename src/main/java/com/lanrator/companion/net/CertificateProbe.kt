package com.lanrator.companion.net

import java.io.IOException
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * Fetches a server's leaf TLS certificate WITHOUT imposing any pre-existing trust decision, so the
 * connect screen can show its fingerprint for the user to confirm before anything is pinned.
 *
 * The capturing [X509TrustManager] raises [CertificateException] from `checkServerTrusted` to abort
 * the TLS handshake as soon as the certificate chain has been received, so the handshake never
 * completes against an untrusted server.
 */
object CertificateProbe {

    /**
     * Handshakes against [host]:[port] and returns the server's certificate metadata.
     *
     * @throws IOException if the server cannot be reached or the handshake ends without the server
     *   presenting any certificate.
     */
    fun probe(host: String, port: Int, timeoutMs: Int = 10_000): CertificateInfo {
        val captured = AtomicReference<Array<X509Certificate>?>(null)
        val capturedAuthType = AtomicReference<String?>(null)

        // Captures whatever chain the server presented, then aborts. Always throwing is what keeps
        // this query-only: a handshake that completed would be a handshake that trusted something.
        val captureManager = object : X509TrustManager {
            override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
                // An empty chain is rejected before anything is stored, so `captured` stays null
                // and the probe reports no certificate.
                if (chain.isNullOrEmpty()) {
                    throw CertificateException("Server presented an empty certificate chain")
                }
                // Copy the chain into a fresh array before handing it across threads of the
                // handshake, so later changes to the passed array do not alter what is read below.
                captured.set(Array(chain.size) { chain[it] })
                // Kept so the platform check below judges the chain with the same key-exchange
                // type the handshake used.
                capturedAuthType.set(authType)
                throw CertificateException("Certificate captured for fingerprint display")
            }

            override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {
                throw CertificateException("Client certificates are not used")
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }

        val context = SSLContext.getInstance("TLS")
        // With no key managers, no client certificate is offered, and every server chain goes
        // through the capture manager.
        context.init(null, arrayOf<TrustManager>(captureManager), SecureRandom())

        try {
            openSocket(context.socketFactory, host, port, timeoutMs).use { socket ->
                try {
                    // SSLException is an IOException, so this inner catch keeps the deliberate
                    // abort from reaching the outer handler.
                    socket.startHandshake()
                } catch (_: SSLException) {
                    // Expected: the capture manager always rejects once it has what it came for.
                }
            }
        } catch (e: IOException) {
            throw IOException("Could not reach $host:$port to read its certificate: ${e.message}", e)
        }

        val chain = captured.get() ?: throw IOException(
            "$host:$port did not present a certificate",
        )
        // Never empty here: only non-empty chains are stored, and the leaf comes first.
        val leaf = chain.first()

        // Would the platform's ordinary verification accept this chain? Shown to the user so they
        // understand what they are about to trust.
        val trustedByPlatform = runCatching {
            // Any exception from the default manager, not only CertificateException, counts as
            // untrusted.
            TlsSupport.defaultTrustManager().checkServerTrusted(chain, capturedAuthType.get())
        }.isSuccess

        return CertificateInfo(
            host = host,
            port = port,
            sha256 = CertificateFingerprint.sha256(leaf),
            subject = leaf.subjectX500Principal.name,
            issuer = leaf.issuerX500Principal.name,
            notBefore = leaf.notBefore.time,
            notAfter = leaf.notAfter.time,
            trustedByPlatform = trustedByPlatform,
        )
    }

    /**
     * Opens a TLS socket to [host]:[port]. Split out from [probe] so a JVM unit test can check that
     * the timeout is applied without a live TLS endpoint.
     */
    @Throws(IOException::class)
    internal fun openSocket(
        socketFactory: SSLSocketFactory,
        host: String,
        port: Int,
        timeoutMs: Int,
    ): SSLSocket {
        val socket = socketFactory.createSocket(host, port) as SSLSocket
        // Bounds every subsequent blocking read on the socket, so a server that connects but never
        // sends a certificate cannot hang the wizard.
        socket.soTimeout = timeoutMs
        return socket
    }
}

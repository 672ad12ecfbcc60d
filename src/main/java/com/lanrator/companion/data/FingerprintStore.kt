/*
 * Keeps one pinned certificate fingerprint per host in its own private preferences file. Values
 * pass through CertificateFingerprint.normalize before saving, and pinFor returns null for an
 * unpinned host.
 */
package com.lanrator.companion.data

import android.content.Context
import android.content.SharedPreferences
import com.lanrator.companion.net.CertificateFingerprint

/** Trusted SHA-256 certificate fingerprints keyed by Lanrator host. */
class FingerprintStore(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("lanrator_fingerprints", Context.MODE_PRIVATE)

    fun pinFor(host: String): String? = prefs.getString(key(host), null)

    fun store(host: String, sha256: String) {
        prefs.edit().putString(key(host), CertificateFingerprint.normalize(sha256)).apply()
    }

    fun clear(host: String) {
        prefs.edit().remove(key(host)).apply()
    }

    /**
     * Lookups match only on the exact host string under this prefix.
     */
    private fun key(host: String): String = "sha256:$host"
}

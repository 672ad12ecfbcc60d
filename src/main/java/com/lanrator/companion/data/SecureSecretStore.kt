/*
 * Holds two independent strings, an API secret and a session cookie, in an encrypted preferences
 * file that is opened with a master key at construction. Each read, store and clear method touches
 * only its own key, so clearing the secret leaves the session cookie in place, and the reverse.
 */
package com.lanrator.companion.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Stores the API secret and session cookie in Android Keystore-backed
 * encrypted preferences.
 */
class SecureSecretStore(context: Context) {
    private val prefs: SharedPreferences = createEncryptedPrefs(context)

    fun secret(): String? = prefs.getString(KEY_SECRET, null)

    fun store(secret: String) {
        prefs.edit().putString(KEY_SECRET, secret).apply()
    }

    fun clear() {
        prefs.edit().remove(KEY_SECRET).apply()
    }

    fun session(): String? = prefs.getString(KEY_SESSION, null)

    fun storeSession(value: String) {
        prefs.edit().putString(KEY_SESSION, value).apply()
    }

    fun clearSession() {
        prefs.edit().remove(KEY_SESSION).apply()
    }

    /**
     * Key names use AES256-SIV, which is deterministic, so the same name always maps to the same
     * stored entry and lookups work. Values use AES256-GCM.
     */
    private fun createEncryptedPrefs(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            FILE_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    private companion object {
        const val FILE_NAME = "lanrator_secrets"
        const val KEY_SECRET = "api_secret"
        const val KEY_SESSION = "session_cookie"
    }
}

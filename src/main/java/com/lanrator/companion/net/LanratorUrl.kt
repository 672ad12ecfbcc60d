package com.lanrator.companion.net

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Instance URL handling for user-entered Lanrator addresses. */
object LanratorUrl {
    /**
     * Normalize a user-typed instance address: trimmed, https:// added if no scheme, trailing
     * slash dropped. Null if not parseable as a URL with a host. Plain http:// is rejected.
     */
    fun normalize(raw: String): String? {
        val s = raw.trim()
        if (s.isEmpty()) return null
        val withScheme = when {
            s.startsWith("https://", ignoreCase = true) -> s
            // Plain http is refused rather than upgraded to https.
            s.startsWith("http://", ignoreCase = true) -> return null
            else -> "https://$s"
        }
        val url = withScheme.toHttpUrlOrNull() ?: return null
        if (url.host.isBlank()) return null
        return withScheme.trimEnd('/')
    }

    /** Host part of a normalized-or-not address; null if it doesn't parse as a URL. */
    fun host(raw: String): String? = normalize(raw)?.toHttpUrlOrNull()?.host

    /** Port of a normalized-or-not address; null if it doesn't parse as a URL. */
    fun port(raw: String): Int? = normalize(raw)?.toHttpUrlOrNull()?.port
}

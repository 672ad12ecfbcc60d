package com.lanrator.companion.net

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/** An in-memory [CookieJar]: keeps the cookies the server sets, one per name, domain and path. */
class SimpleCookieJar : CookieJar {
    private val cookies = mutableListOf<Cookie>()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        for (cookie in cookies) put(cookie)
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        cookies.removeAll { it.expiresAt < now }
        return cookies.filter { it.matches(url) }
    }

    /** Stores a cookie for [host] as if the server had set it, e.g. a session kept from earlier. */
    @Synchronized
    fun seed(host: String, name: String, value: String) {
        put(Cookie.Builder().hostOnlyDomain(host).path("/").name(name).value(value).build())
    }

    /** The unexpired cookie called [name], if any. */
    @Synchronized
    fun cookie(name: String): Cookie? =
        cookies.lastOrNull { it.name == name && it.expiresAt >= System.currentTimeMillis() }

    // A cookie replaces the one with the same name, domain and path; an expired one only removes.
    private fun put(cookie: Cookie) {
        cookies.removeAll { it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path }
        if (cookie.expiresAt >= System.currentTimeMillis()) cookies.add(cookie)
    }
}

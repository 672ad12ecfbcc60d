package com.lanrator.companion.data

/**
 * Cache of place names keyed by place key. Implemented by the persistent
 * [PlaceNameStore] and the session-only [InMemoryPlaceNameCache].
 */
interface PlaceNameCache {
    /** All stored names, keyed by place key. */
    fun loadAll(): Map<String, String>

    /** Stores [name] under [key], overwriting any previous value. */
    fun save(key: String, name: String)
}

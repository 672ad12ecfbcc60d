package com.lanrator.companion.data

/**
 * Session-only [PlaceNameCache]: names live only for the current process.
 */
class InMemoryPlaceNameCache : PlaceNameCache {
    private val names = mutableMapOf<String, String>()

    /**
     * Returns a copy, so callers neither see later saves nor change the map.
     */
    override fun loadAll(): Map<String, String> = names.toMap()

    override fun save(key: String, name: String) {
        names[key] = name
    }
}

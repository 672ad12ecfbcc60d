package com.lanrator.companion.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists place names in [SharedPreferences], keyed by place key.
 */
class PlaceNameStore(private val prefs: SharedPreferences) : PlaceNameCache {

    /** Convenience constructor for production code (uses the default file). */
    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    )

    /** Returns all stored non-blank names, keyed by place key. */
    override fun loadAll(): Map<String, String> =
        prefs.all
            .mapNotNull { (key, value) ->
                when (value) {
                    is String -> if (value.isNotBlank()) key to value else null
                    else -> null
                }
            }
            .toMap()

    /** Stores [name] under [key], overwriting any previous value. */
    override fun save(key: String, name: String) {
        // New keys are refused once the cap is reached, while existing keys can always be
        // overwritten. The count comes from loadAll, which skips blank and non-string values, and
        // each new key reads the whole file.
        if (!prefs.contains(key) && loadAll().size >= MAX_ENTRIES) return
        // A blank name is still written, but loadAll will never return it.
        prefs.edit().putString(key, name).apply()
    }

    companion object {
        private const val FILE_NAME = "lanrator_place_names"
        // Cap the cache so the file doesn't grow without bound. Beyond the
        // cap a new key simply isn't stored; existing keys can still be updated.
        private const val MAX_ENTRIES = 2000
    }
}

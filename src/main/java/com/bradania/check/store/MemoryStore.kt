/*
 * Holds string pairs in a concurrent map seeded with a copy of the initial map; putting null
 * deletes the key.
 */
package com.bradania.check.store

import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

/** In-memory key-value store. */
class MemoryStore(
    initial: Map<String, String> = emptyMap(),
) : KeyValueStore {
    private val values = ConcurrentHashMap(initial)

    override fun get(key: String): String? = values[key]

    override fun put(key: String, value: String?) {
        // ConcurrentHashMap rejects null values, so null is turned into a removal.
        if (value == null) values.remove(key) else values[key] = value
    }

    /**
     * Returns a copy, so later puts do not change it.
     */
    fun snapshot(): Map<String, String> = HashMap(values)
}

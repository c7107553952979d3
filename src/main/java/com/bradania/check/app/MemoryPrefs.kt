package com.bradania.check.app

/** [Prefs] kept in memory, in a map guarded by its own lock. */
class MemoryPrefs(initial: Map<String, String> = emptyMap()) : Prefs {
    /**
     * Copies initial, so later changes to the caller's map are not seen.
     */
    private val values = HashMap(initial)

    override fun string(key: String): String? = synchronized(values) { values[key] }
    /**
     * Storing null removes the key.
     */
    override fun putString(key: String, value: String?) { synchronized(values) {
        if (value == null) values.remove(key) else values[key] = value
    } }
}

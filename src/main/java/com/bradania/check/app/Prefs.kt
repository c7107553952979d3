/*
 * String key-value store in which booleans are saved and read as text.
 */
package com.bradania.check.app

/** Key-value prefs abstraction. */
interface Prefs {
    fun string(key: String): String?
    fun putString(key: String, value: String?)
    /**
     * A missing key, or text other than exactly "true" or "false", returns fallback.
     */
    fun bool(key: String, fallback: Boolean): Boolean =
        string(key)?.toBooleanStrictOrNull() ?: fallback

    fun putBool(key: String, value: Boolean) = putString(key, value.toString())
}

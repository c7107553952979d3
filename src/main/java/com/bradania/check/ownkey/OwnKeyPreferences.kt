package com.bradania.check.ownkey

/** Typed preferences the own-key settings are kept in. */
interface OwnKeyPreferences {
    fun string(key: String): String?
    /** False when absent. */
    fun boolean(key: String): Boolean
    fun double(key: String): Double?
    /** 0 when absent. */
    fun int(key: String): Int
    fun put(key: String, value: String)
    fun put(key: String, value: Boolean)
    fun put(key: String, value: Double)
    fun put(key: String, value: Int)
    fun remove(key: String)
}

package com.bradania.check.app

/**
 * The key value store holding secrets.
 */
interface SecretStore {
    /**
     * The result is nullable, so callers must handle a name that yields no string.
     */
    fun string(name: String): String?
    fun write(name: String, value: String)
    fun delete(name: String)
}

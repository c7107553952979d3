package com.bradania.check.ownkey

/** Reads, writes, and deletes named secrets. */
interface SecretStore {
    /** The stored value, or null when there is none. */
    fun read(name: String): String?
    fun write(name: String, value: String)
    /**
     * Settings calls this even when nothing is stored under the name.
     */
    fun delete(name: String)
}

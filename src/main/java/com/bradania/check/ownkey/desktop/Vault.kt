package com.bradania.check.ownkey.desktop

/** Stores named values, such as generated keys. */
interface Vault {
    /**
     * Returns null when the name has no entry or its value cannot be read.
     */
    fun read(name: String): String?

    /** Returns whether the value was stored. `null` removes the entry and
     *  reports success once it is gone. */
    fun write(name: String, value: String?): Boolean
}

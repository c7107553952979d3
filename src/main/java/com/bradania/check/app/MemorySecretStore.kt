/*
 * Holds secrets in an in-memory map, synchronizing each read, write and delete on that map.
 */
package com.bradania.check.app

import java.util.HashMap

class MemorySecretStore : SecretStore {
    private val values = HashMap<String, String>()

    override fun string(name: String): String? = synchronized(values) { values[name] }

    /**
     * Writing an existing name overwrites its value.
     */
    override fun write(name: String, value: String) = synchronized(values) { values[name] = value }

    override fun delete(name: String) {
        synchronized(values) { values.remove(name) }
    }
}

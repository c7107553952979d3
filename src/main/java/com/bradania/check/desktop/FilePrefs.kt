package com.bradania.check.desktop

import com.bradania.check.app.Prefs
import com.bradania.check.app.atomicWrite
import java.io.File
import java.io.FileInputStream
import java.io.StringWriter
import java.util.Properties

/**
 * The preferences in a properties file.
 *
 * The whole file is read once, and the whole file is written again on a change,
 * atomically. A file that is missing or cannot be read leaves the settings empty.
 */
class FilePrefs(private val file: File) : Prefs {

    /**
     * Any failure while loading, a corrupt file included, is swallowed and leaves the settings
     * empty instead of failing construction.
     */
    private val values = Properties().apply {
        try {
            if (file.isFile) FileInputStream(file).use { load(it) }
        } catch (_: Throwable) {
        }
    }

    /**
     * Both methods share one lock, so two changes never write the file at the same time.
     */
    @Synchronized
    override fun string(key: String): String? = values.getProperty(key)

    @Synchronized
    override fun putString(key: String, value: String?) {
        // A null value deletes the key, so string() then returns null for it.
        if (value == null) values.remove(key) else values.setProperty(key, value)

        // Rewritten whole and atomically.
        val bytes = StringWriter().also { values.store(it, "Bradania Check's settings") }.toString()
        atomicWrite(file, bytes)
    }
}

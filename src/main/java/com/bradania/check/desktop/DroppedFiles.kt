package com.bradania.check.desktop

import java.io.File

/**
 * What is worth opening out of a drop: the documents among the names, or the one
 * folder of them, alone. Null when neither is there.
 */
object DroppedFiles {

    data class Opening(val paths: List<String>, val folder: Boolean)

    /**
     * What the app may open out of a drop: documents by name, or one folder of them,
     * alone. Anything that names nothing either way is not ours.
     */
    fun toOpen(files: List<File>): Opening? {
        val folders = files.filter { it.isDirectory }
        /**
         * A folder opens only when it is the sole item dropped. A folder dropped with anything
         * else is ignored, and only the documents are kept.
         */
        if (folders.size == 1 && files.size == 1) {
            return Opening(listOf(folders[0].absolutePath), folder = true)
        }

        /**
         * The extension is lowercased first, so upper-case extensions count too.
         */
        val documents = files.filter { it.isFile && it.extension.lowercase() in DesktopDocuments.PICKED }
        if (documents.isEmpty()) return null
        return Opening(documents.map { it.absolutePath }, folder = false)
    }
}

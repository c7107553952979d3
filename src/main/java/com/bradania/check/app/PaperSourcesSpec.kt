package com.bradania.check.app

import java.io.File

/**
 * The folders that hold the sources for one picked paper.
 */
data class PaperSourcesSpec(
    /** The imported picked folder. */
    val pickedFolder: File,

    /** Folder holding the manuscript, if known. */
    val manuscriptFolder: File?,

    /** Folder holding the bibliography references, if known. */
    val bibFolder: File?,

    /** Project root, if known. */
    val projectRoot: File?,

    /** Extra reference folders. */
    val extraFolders: List<File> = emptyList(),
) {
    companion object {
        /** The PDF file for [key] inside [folder]; characters outside
         *  `A-Za-z0-9._-` become underscores. */
        fun pickedFile(folder: File, key: String): File {
            // Slashes become underscores, so the name stays one segment in folder; keys differing
            // only there collide, e.g. "a:b" and "a/b" both give "a_b.pdf".
            val safe = key.replace(Regex("[^A-Za-z0-9._-]"), "_")
            return File(folder, "$safe.pdf")
        }
    }
}

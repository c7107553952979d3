package com.bradania.check.ui

import com.bradania.check.app.RecentManuscript
import com.bradania.check.app.TrailLocation
import com.bradania.check.app.TrailPlacement
import java.io.File

/**
 * The manuscript intake: pickers plus suspend functions for opening,
 * reopening and copying documents. [readableFolder] returns null unless an
 * implementation can expose the folder as a plain [File].
 */
interface Documents {
    /**
     * Picked items arrive through done instead of a return value, and initialUri defaults to null.
     */
    fun pick(kind: PickKind, initialUri: String? = null, done: (List<String>) -> Unit)
    suspend fun open(uris: List<String>, folder: Boolean, work: File): OpenedManuscript
    suspend fun reopen(recent: RecentManuscript, work: File): OpenedManuscript
    fun trailBeside(recent: RecentManuscript, opened: OpenedManuscript): TrailLocation?
    fun checkTrailFolder(folderUri: String, recent: RecentManuscript, opened: OpenedManuscript): TrailPlacement.FolderCheck
    fun keep(folderUri: String)
    suspend fun copyFile(uri: String, to: File)
    suspend fun copyPdfs(folderUri: String, to: File)
    /**
     * The default returns null, so callers must handle null unless an implementation overrides
     * this.
     */
    fun readableFolder(folderUri: String): File? = null
}

package com.bradania.check.engine

import kotlinx.serialization.Serializable

/**
 * FolderFile — one file in the open folder, carrying its own optional [probe].
 */
@Serializable
public data class FolderFile(
    val id: String,
    val path: String,
    val probe: PdfLines? = null
)

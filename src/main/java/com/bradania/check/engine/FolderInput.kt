package com.bradania.check.engine

import kotlinx.serialization.Serializable

/**
 * FolderInput — the folder.
 *  - [files]   : each file carries its own probe.
 *  - [project] : optional project flag.
 */
@Serializable
public data class FolderInput(
    val files: List<FolderFile>,
    val project: Boolean? = null
)

package com.bradania.check.engine

import kotlinx.serialization.Serializable

/** Engine run configuration. */
@Serializable
data class RunSpec(
    val id: String? = null,
    val toolVersion: String? = null,
    val libraryType: String? = null,
    val engine: String? = null,
    val manuscriptID: String? = null,
    val saveEvery: Int? = null,
    val topK: Int? = null,
)

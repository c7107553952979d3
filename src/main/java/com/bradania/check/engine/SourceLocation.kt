/*
 * Serializable position in a file, optionally narrowed by line, paragraph or page.
 */
package com.bradania.check.engine

import kotlinx.serialization.Serializable

/**
 * Only the file is required; other positions default to null.
 */
@Serializable
data class SourceLocation(
    val file: String,
    val line: Int? = null,
    val paragraph: Int? = null,
    val page: Int? = null,
)

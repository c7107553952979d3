package com.bradania.check.app

import kotlinx.serialization.Serializable

/**
 * Where a claim's sentence is in the checked document. Only file is required; missing line,
 * paragraph or page decode as null.
 */
@Serializable
data class SourceLocation(
    val file: String,
    val line: Int? = null,
    val paragraph: Int? = null,
    val page: Int? = null,
)

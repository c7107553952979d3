package com.bradania.check.engine

import kotlinx.serialization.Serializable

/**
 * One unit of work sent to the model.
 */
@Serializable
data class ModelRequest(
    val id: String,
    val claim: Int = 0,
    val system: String,
    val user: String,
    val schema: String? = null,
    val maxTokens: Int
)

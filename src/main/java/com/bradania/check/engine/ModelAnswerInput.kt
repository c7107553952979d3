/*
 * Serializable answer record keyed by id; text and error default to null when absent.
 */
package com.bradania.check.engine

import kotlinx.serialization.Serializable

@Serializable
data class ModelAnswerInput(
    val id: String,
    val text: String? = null,
    val error: String? = null,
)

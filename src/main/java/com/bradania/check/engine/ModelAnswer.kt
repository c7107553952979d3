/*
 * Represents a model's answer as a serializable record built around a required verdict string.
 */
package com.bradania.check.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only verdict must be present when decoding; absent keys take their defaults, and the JSON key
 * answered_by fills answeredBy.
 */
@Serializable
data class ModelAnswer(
    val verdict: String,
    val passage: Int = 0,
    val reason: String? = null,
    val paragraphs: List<Int>? = null,
    val paper: String? = null,
    val sources: List<ModelAnswerSource>? = null,
    @SerialName("answered_by") val answeredBy: String? = null,
)

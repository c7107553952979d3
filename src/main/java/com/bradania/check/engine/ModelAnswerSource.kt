/*
 * Serializable pair of a paper string and an integer paragraph value.
 */
package com.bradania.check.engine

import kotlinx.serialization.Serializable

@Serializable
data class ModelAnswerSource(
    val paper: String,
    val paragraph: Int,
)

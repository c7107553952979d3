/*
 * Serializable answer in which only verdict is required; absent fields decode to zero or null.
 */
package com.bradania.check.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The answeredBy field uses the serialized key answered_by.
 */
@Serializable
data class ModelAnswer(
    val verdict: String,
    val passage: Int = 0,
    val reason: String? = null,
    val hedge: HedgeAnswer? = null,
    val paragraphs: List<Int>? = null,
    val paper: String? = null,
    @SerialName("answered_by") val answeredBy: String? = null,
)

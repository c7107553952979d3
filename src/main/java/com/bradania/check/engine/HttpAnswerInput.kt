/*
 * Serializable HTTP answer record keyed by id; every other field is optional.
 */
package com.bradania.check.engine

import kotlinx.serialization.Serializable

/**
 * Fields missing from the input decode to their null defaults.
 */
@Serializable
data class HttpAnswerInput(
    val id: String,
    val status: Int? = null,
    val headers: Map<String, String>? = null,
    val body: String? = null,
    val kind: String? = null,
    val reason: String? = null,
)

package com.bradania.check.app

import kotlinx.serialization.Serializable

/** A candidate paragraph together with its match scores and matched numbers. */
@Serializable
data class Candidate(
    val key: String,
    val paragraph: Paragraph,
    val score: Double = 0.0,
    val coverage: Double = 0.0,
    val matchedNumbers: List<String> = emptyList(),
    val similarity: Double? = null,
    val fused: Double? = null,
)

package com.bradania.check.engine

import kotlinx.serialization.Serializable

/** A best bibliography candidate for one manuscript paragraph. */
@Serializable
data class Candidate(
    val key: String,
    val paragraph: Paragraph,
    val score: Double,
    val coverage: Double,
    val matchedNumbers: List<String> = emptyList(),
    val similarity: Double? = null,
    val fused: Double? = null,
)

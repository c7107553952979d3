package com.bradania.check.engine

import kotlinx.serialization.Serializable

/**
 * Result of a trail summary request: the formatted [summary] and its [path], or an [error].
 */
@Serializable
data class TrailSummaryResult(
    val summary: String? = null,
    val path: String? = null,
    val error: CoreError? = null,
)

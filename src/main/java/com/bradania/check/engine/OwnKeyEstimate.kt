package com.bradania.check.engine

import kotlinx.serialization.Serializable

/**
 * The token makeup of an own-key cost estimate, together with the expected and
 * upper-bound dollar figures.
 */
@Serializable
data class OwnKeyEstimate(
    val model: String = "",
    val calls: Int = 0,
    val papers: Int = 0,
    /** Calls covering more than one paper. */
    val multiPaperCalls: Int = 0,
    val cachedAlready: Int = 0,
    val inputTokens: Int = 0,
    val cacheWriteTokens: Int = 0,
    val cacheReadTokens: Int = 0,
    val outputTokens: Int = 0,
    val outputTokensPerCall: Int = 0,
    val tokenScale: Double = 0.0,
    /** Expected cost in US dollars. */
    val usd: Double = 0.0,
    /** Upper bound of the cost in US dollars. */
    val upperUSD: Double = 0.0,
)

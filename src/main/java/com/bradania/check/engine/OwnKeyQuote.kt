/*
 * A serializable quote holding the model name, estimate, sentence, paper and reuse counts, plus
 * limit and cap amounts.
 */
package com.bradania.check.engine

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; the rest, including limitUSD, are required.
 */
@Serializable
data class OwnKeyQuote(
    val modelName: String,
    val estimate: OwnKeyEstimate,
    val sentences: Int,
    val papers: Int,
    val reused: Int,
    val worstCase: Map<String, Double> = emptyMap(),
    val limitUSD: Double,
    val maxWorstCase: Double = 0.0,
    val capUSD: Double = 0.0,
    val exceedsLimit: Boolean = false,
    val isFree: Boolean = false,
)

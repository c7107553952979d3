package com.bradania.check.engine

import kotlinx.serialization.Serializable

/**
 * What the own-key calls of a run came to. [failures] counts each failure by its wire token;
 * [stoppedBy] is the token of the failure that stopped the calls, if one did. Every field has a
 * default, so a report that omits a field still decodes.
 */
@Serializable
data class OwnKeyReport(
    val answered: Int = 0,
    val refused: Int = 0,
    val spentUSD: Double = 0.0,
    val failures: Map<String, Int> = emptyMap(),
    val skippedByLimit: Int = 0,
    val skippedAfterStop: Int = 0,
    val stoppedBy: String? = null,
    val capUSD: Double? = null,
)

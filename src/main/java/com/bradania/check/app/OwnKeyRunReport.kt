/*
 * Counts and spend from one own-key run; derived totals are recomputed on each read.
 */
package com.bradania.check.app

data class OwnKeyRunReport(
    val answered: Int = 0,
    val refused: Int = 0,
    val spentUSD: Double = 0.0,
    val failures: Map<OwnKeyFailure, Int> = emptyMap(),
    val skippedByLimit: Int = 0,
    val skippedAfterStop: Int = 0,
    val stoppedBy: OwnKeyFailure? = null,
    val capUSD: Double? = null,
) {
    val fellBack: Int get() = failures.values.sum() + skippedByLimit + skippedAfterStop + refused
    /**
     * A stop cause wins over the most frequent failure; null when neither exists.
     */
    val mainFailure: OwnKeyFailure? get() = stoppedBy ?: failures.maxByOrNull { it.value }?.key
}

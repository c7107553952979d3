package com.bradania.check.ownkey

/** Token counts of a response. */
data class OwnKeyUsage(
    val inputTokens: Long = 0,
    val outputTokens: Long = 0,
    val cacheCreationInputTokens: Long = 0,
    val cacheReadInputTokens: Long = 0,
) {
    /**
     * Adds field by field; Long sums wrap on overflow without an error.
     */
    operator fun plus(o: OwnKeyUsage) = OwnKeyUsage(
        inputTokens + o.inputTokens,
        outputTokens + o.outputTokens,
        cacheCreationInputTokens + o.cacheCreationInputTokens,
        cacheReadInputTokens + o.cacheReadInputTokens,
    )
}

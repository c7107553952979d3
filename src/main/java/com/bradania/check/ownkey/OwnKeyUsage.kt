/*
 * Holds four token counts of a response, each zero unless given, and adds two usages field by
 * field.
 */
package com.bradania.check.ownkey

/** Token counts of a response. */
data class OwnKeyUsage(
    val inputTokens: Long = 0,
    val outputTokens: Long = 0,
    val cacheWriteTokens: Long = 0,
    val cacheReadTokens: Long = 0,
) {
    /**
     * Sums each count with its counterpart, so 10 input tokens plus 5 gives 15.
     */
    operator fun plus(o: OwnKeyUsage) = OwnKeyUsage(
        inputTokens + o.inputTokens,
        outputTokens + o.outputTokens,
        cacheWriteTokens + o.cacheWriteTokens,
        cacheReadTokens + o.cacheReadTokens,
    )
}

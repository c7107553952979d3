/*
 * Selects the top logit index once banned ids are masked.
 */
package com.bradania.check.llama

/** Greedy pick that mutates the caller's logits buffer. */
object Greedy {
    fun pick(logits: FloatArray, banned: IntArray): Int {
        // Banned ids outside the array are skipped rather than throwing.
        for (id in banned) if (id in logits.indices) logits[id] = Float.NEGATIVE_INFINITY
        var best = 0
        var max = Float.NEGATIVE_INFINITY
        // Strict > keeps the lowest index on ties, and an empty or all-banned array returns 0.
        for (i in logits.indices) if (logits[i] > max) {
            max = logits[i]
            best = i
        }
        return best
    }
}

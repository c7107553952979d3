package com.bradania.check.app

/**
 * What the free tier's verdict shows: the first three findings of an analysis,
 * taken in bucket order (reading order within a bucket), with every remaining
 * finding locked.
 *
 * The free line is a per-analysis view computed from the finished analysis.
 * Pro verdicts, and examples that don't follow the free line, show everything.
 */
data class FreeLine(
    /** Indices of the findings shown; null = everything shown. */
    val shown: Set<Int>?,
) {
    val isLimited: Boolean get() = shown != null

    /**
     * With no limit, every index passes, even one beyond the result list.
     */
    fun shows(index: Int): Boolean = shown?.contains(index) ?: true

    /** Findings among [indices] that are locked. */
    fun lockedCount(indices: List<Int>): Int =
        if (shown == null) 0
        else indices.count { it !in shown }

    /** Open locked findings. */
    fun lockedOpenCount(buckets: List<ClaimBucket>): Int =
        if (shown == null) 0
        else buckets.indices.count { it !in shown && buckets[it] in ClaimGrouping.OPEN }

    /** Reading order for the stepper; locked findings count as confirmed so they are skipped. */
    fun next(after: Int, buckets: List<ClaimBucket>): Int? =
        ClaimGrouping.next(after, buckets.indices.map { if (it in shown ?: return@map buckets[it]) buckets[it] else ClaimBucket.CONFIRMED })

    companion object {
        /** The free-tier line over read buckets (indices match the result order). */
        fun make(found: List<ClaimBucket?>): FreeLine {
            // Enum order first, then index order within each bucket. A null bucket matches no
            // entry, so that index never enters the order and stays locked. For example, with A
            // before B, [B, A, null, A, B] gives [1, 3, 0, 4].
            val order = ClaimBucket.entries.flatMap { bucket -> found.indices.filter { found[it] == bucket } }
            // With fewer than three bucketed findings, all of them show. An empty input gives an
            // empty set, which is still limited and shows nothing.
            return FreeLine(order.take(3).toSet())
        }

        /** The free-tier line for a verdict.
         *
         *  Pro shows everything. A sample shows everything unless
         *  [sampleFollowsFreeLine] is set, in which case it is trimmed like any
         *  free analysis. Missing results get no bucket and are never shown. */
        fun of(
            results: List<CheckResult?>,
            policy: VerdictPolicy,
            isPro: Boolean,
            isSample: Boolean,
            sampleFollowsFreeLine: Boolean = false,
        ): FreeLine =
            if (isPro || (isSample && !sampleFollowsFreeLine)) EVERYTHING
            else make(results.map { r -> r?.let { ClaimBucket.of(it, null, policy) } })

        /** Everything shows. */
        val EVERYTHING = FreeLine(null)
    }
}

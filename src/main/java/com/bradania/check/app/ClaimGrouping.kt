package com.bradania.check.app

/** Grouping of claims by bucket and navigation between open claims. */
object ClaimGrouping {
    /**
     * UNVERIFIABLE, REJECTED and CONFIRMED count as resolved, so next() skips them.
     */
    val OPEN = setOf(ClaimBucket.NO_EVIDENCE, ClaimBucket.CHECK_NUMBERS, ClaimBucket.REVIEW, ClaimBucket.SUPPORTED)

    /** Every bucket present, in enum order, including resolved ones, each with
     *  the indices of its claims. */
    fun groups(buckets: List<ClaimBucket>): List<BucketGroup> =
        ClaimBucket.entries.mapNotNull { b ->
            val indices = buckets.indices.filter { buckets[it] == b }
            if (indices.isEmpty()) null else BucketGroup(b, indices)
        }

    /** Next open claim after [after], in index order, wrapping.
     *  Null if no other open claim remains. */
    fun next(after: Int, buckets: List<ClaimBucket>): Int? {
        if (buckets.isEmpty()) return null
        // Size 4, after 3: checks 0, 1, 2, never 3 itself. maxOf lets a single claim take one
        // step.
        for (step in 1 until maxOf(buckets.size, 2)) {
            val i = (after + step) % buckets.size
            if (i != after && buckets[i] in OPEN) return i
        }
        return null
    }
}

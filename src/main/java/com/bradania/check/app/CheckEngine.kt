package com.bradania.check.app

import com.bradania.check.engine.Reference

/**
 * The engine seam the screens depend on; implementations can be swapped behind it.
 */
interface CheckEngine {
    /** Loads the manuscript from [source]. */
    suspend fun load(source: ManuscriptSource): LoadedManuscript

    /** Quotes the cost of a run for [request]. */
    suspend fun quote(request: CheckRequest): OwnKeyQuote?

    /** Runs the reference check for [request] and returns its health report. */
    suspend fun referenceCheck(request: CheckRequest): HealthReport?

    /** Starts the full check pipeline. [precomputedHealth] lets an already-run
     *  health check be reused; [confirmedQuote] anchors the run to a confirmed quote. */
    fun start(
        request: CheckRequest,
        precomputedHealth: HealthReport? = null,
        confirmedQuote: OwnKeyQuote? = null,
    ): CheckSession

    /**
     * The paper rows for the given [results].
     */
    suspend fun papers(request: CheckRequest, results: List<CheckResult?>): List<PaperRow>

    /**
     * Fetches the full text for [reference].
     */
    suspend fun paperText(request: CheckRequest, reference: Reference): PaperText?

    /**
     * Merges two trail documents. Default routes to [TrailMerge.merging] so every
     * CheckEngine impl shares one merge policy.
     */
    fun mergeTrails(theirs: TrailDocument, mine: TrailDocument): TrailDocument =
        TrailMerge.merging(theirs, mine)
}

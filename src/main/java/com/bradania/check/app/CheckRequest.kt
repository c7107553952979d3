package com.bradania.check.app

/**
 * Inputs for one check run; lookUpOnline is a function, so its answer is read each time it is
 * called.
 */
data class CheckRequest(
    val loaded: LoadedManuscript,
    val plan: JudgingPlan,
    val papers: PaperSourcesSpec,
    val previousTrail: TrailDocument?,
    val lookUpOnline: () -> Boolean,
    val deviceMemory: Long,
    val toolVersion: String,
    val libraryType: String,
    /** The user's own key to judge against, if any. */
    val ownKey: OwnKeyAccess.Use? = null,
    /** Spending limit for a run with the user's own key, in US dollars. */
    val ownKeyLimitUSD: Double = 5.0,
    /** The document-health cache, when loaded. */
    val healthCache: FileHealthCache? = null
)

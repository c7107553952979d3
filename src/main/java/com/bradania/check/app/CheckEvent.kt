package com.bradania.check.app

// A step of a check as it lands, then the finished outcome.
sealed interface CheckEvent {
    /**
     * Opens a check with its claim count and the mode it runs in.
     */
    data class Started(
        val claims: Int,
        val mode: CheckMode,
    ) : CheckEvent

    // Rules-only step: one claim's verdict from the rules.
    data class Ruled(
        val index: Int,
        val result: CheckResult,
    ) : CheckEvent

    // Rules-only: this pass's tally per verdict.
    data class RulesFinished(
        val counts: Map<Verdict, Int>,
    ) : CheckEvent

    data class Health(
        val report: HealthReport,
    ) : CheckEvent

    /**
     * One claim's verdict by index; reused flags a verdict not judged fresh.
     */
    data class Judged(
        val index: Int,
        val result: CheckResult,
        val reused: Boolean,
    ) : CheckEvent

    // The trail of this check was saved.
    data class Saved(
        val trail: TrailDocument,
    ) : CheckEvent

    // Own-key mode: progress report.
    data class OwnKeyProgress(
        val report: OwnKeyRunReport,
    ) : CheckEvent

    /**
     * Last event of a check, carrying the whole outcome.
     */
    data class Finished(
        val outcome: CheckOutcome,
    ) : CheckEvent
}

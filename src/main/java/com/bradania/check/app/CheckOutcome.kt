package com.bradania.check.app

/**
 * Final result of a check; health and trail may be absent.
 */
data class CheckOutcome(
    val results: List<CheckResult>,
    val health: HealthReport?,
    val trail: TrailDocument?,
    // True when every claim was judged.
    val complete: Boolean,
    // What produced these verdicts.
    val mode: CheckMode,
)

package com.bradania.check.engine

import kotlinx.serialization.json.JsonObject

/**
 * The complete state of a check session, as read by the UI.
 */
data class CheckState(
    val session: String,
    /** Lifecycle phase of the check. */
    val phase: Phase = Phase.Preparing,
    /** Number of claims checked; 0 until extraction reports. */
    val claims: Int = 0,
    /** Chosen mode and the reason for it. */
    val mode: String? = null,
    val reason: String? = null,
    /** Findings of the check. */
    val results: List<CheckResult?> = emptyList(),
    val counts: Counts? = null,
    /** The health summary and its JSON form. */
    val health: HealthReport? = null,
    val healthJson: JsonObject? = null,
    /** The audit trail of the check. */
    val trail: String? = null,
    val trailVersion: Int = 0,
    /** User decisions recorded this session, keyed by claim id. */
    val decisions: Map<String, UserDecision> = emptyMap(),
    val quote: OwnKeyQuote? = null,
    val ownKeyReport: OwnKeyReport? = null,
    val reusedAnswers: Int = 0,
    val declined: Boolean = false,
    /** Failure of the check, if any. */
    val error: CoreError? = null,
    /** Health cache payload. */
    val healthCache: JsonObject? = null,
    val done: Boolean = false,
) {
    /**
     * Derived only from done. Phase and error are not consulted, so a state that carries an error
     * still counts as running until done is set. A freshly built state has done false, so it
     * reports running.
     */
    val isRunning: Boolean get() = !done
}

package com.bradania.check.ui

import com.bradania.check.app.HealthReport
import kotlinx.coroutines.Deferred

/** Awaits the early health report and stores it only if the run has none yet. */
class AwaitEarlyHealth(
    private val early: Deferred<HealthReport?>,
    private val run: CheckRun,
) {
    suspend operator fun invoke() {
        // A null report is ignored, and an already stored report is never replaced.
        early.await()?.let { first -> if (run.health == null) run.health = first }
    }
}

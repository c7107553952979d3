package com.bradania.check.app

import kotlinx.coroutines.flow.FlowCollector

/** Runs the check on the driver and emits its events, ending with a Finished event. */
private suspend fun DriverEngine.DriverSession.emitEvents(
    engine: DriverEngine,
    collector: FlowCollector<CheckEvent>,
) {
    running = true
    val healthJson = precomputed?.let { engine.healthJson[it] }
    val spec = engine.healthSpec(request, healthJson)
    val start = engine.startRequest(request, judge, spec)
    val network = start.health?.network
    var nativeTrail: String? = null
    var finalHealth: HealthReport? = precomputed
    // Any judge kind other than rules runs as MODEL.
    val requestedMode = if (judge.kind == "rules") CheckMode.RULES else CheckMode.MODEL
    var seeded = false
    try {
        driver.steps(start).collect { output ->
            // Each step may refine the health report and the trail before it is forwarded.
            engine.healthReport(output, network)?.let { finalHealth = it }
            output.trail?.let { nativeTrail = it }
            collector.emit(engine.event(output, finalHealth, nativeTrail, requestedMode))
            // A done step counts as the finish, so no fallback Finished event is emitted below.
            if (output.done) seeded = true
        }
        if (!seeded) {
            // Fold the driver's terminal state into a CheckOutcome when the steps ended without one.
            val state = driver.state.value
            val results = state.results.filterNotNull().map { engine.result(it) }
            val outcome = CheckOutcome(
                results,
                finalHealth,
                state.trail?.let { TrailDocument.read(it) },
                false,
                requestedMode,
            )
            collector.emit(CheckEvent.Finished(outcome))
        }
    } finally {
        running = false
        local?.close()
        // The finally block also runs when collection fails or is cancelled, so running is always
        // reset and local closed. The driver itself is closed only when closeWhenDone is set.
        if (closeWhenDone) driver.close()
    }
}

package com.bradania.check.app

import com.bradania.check.engine.StepOutput
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * Collects engine [StepOutput]s, translates them to [CheckEvent]s, and emits
 * [CheckEvent.Finished] once the check reaches a terminal state.
 */
internal class EventCollector(
    private val session: DriverEngine.DriverSession,
    private val network: Ref.ObjectRef<Boolean>,
    private val mode: Ref.ObjectRef<CheckMode?>,
    private val flow: FlowCollector<CheckEvent>,
    private val finished: Ref.BooleanRef,
    private val engine: DriverEngine,
    private val trail: Ref.ObjectRef<String?>,
    private val health: Ref.ObjectRef<HealthReport?>
) : FlowCollector<StepOutput> {
    // Connectivity is re-read before every step and pushed to the session driver
    // whenever it changes.
    override suspend fun emit(output: StepOutput) {
        val connected = session.request.lookUpOnline()
        if (connected != network.element) {
            network.element = connected
            session.driver.network = connected
        }
        for (event in output.events) when (event.type) {
            "started" -> {
                // Any mode other than "model" is treated as rules.
                mode.element = if (event.mode == "model") CheckMode.MODEL else CheckMode.RULES
                flow.emit(CheckEvent.Started(event.claims ?: 0, mode.element!!))
            }
            "judged" -> event.result?.let {
                // Judged events without a result emit nothing; a missing index becomes 0.
                flow.emit(
                    CheckEvent.Judged(
                        event.index ?: 0,
                        engine.result(it),
                        event.reused ?: false
                    )
                )
            }
            "ruled" -> event.result?.let {
                flow.emit(CheckEvent.Ruled(event.index ?: 0, engine.result(it)))
            }
            "rulesFinished" -> event.counts?.let { c ->
                flow.emit(
                    CheckEvent.RulesFinished(
                        mapOf(
                            Verdict.SUPPORTED to c.supported,
                            Verdict.NEEDS_REVIEW to c.needsReview,
                            Verdict.NOT_FOUND to c.notFound,
                            Verdict.UNVERIFIABLE to c.unverifiable
                        )
                    )
                )
            }
        }
        output.health?.let {
            val report = engine.health(it)
            // The latest report is kept for the Finished outcome.
            health.element = report
            flow.emit(CheckEvent.Health(report))
        }
        output.ownKeyReport?.let {
            flow.emit(CheckEvent.OwnKeyProgress(engine.report(it)))
        }
        // A health cache in the output replaces the stored one.
        output.healthCache?.let { session.request.healthCache?.replace(it) }
        // Only the first finished event in a step is used.
        val finished = output.events.firstOrNull { it.type == "finished" }
        // The saved document is emitted right away unless this step also finishes the
        // check, in which case the Finished event carries it.
        output.trail?.let {
            // Stored even when finishing so the Finished outcome can carry it.
            trail.element = it
            if (finished == null) {
                TrailDocument.read(it)?.let { doc -> flow.emit(CheckEvent.Saved(doc)) }
            }
        }
        // Done or error without a finished event still closes the check, so the driver state
        // supplies the results.
        if (!this.finished.element && (finished != null || output.done || output.error != null)) {
            // Finished is emitted only once; without a finished event the outcome is
            // incomplete.
            this.finished.element = true
            // Results from the finished event win; otherwise empty slots in the driver state are
            // dropped before mapping.
            val results = finished?.results?.map { engine.result(it) }
                ?: session.driver.state.value.results.filterNotNull().map { engine.result(it) }
            // The trail falls back to the driver state when no step has sent one, and completeness
            // also requires that this step carried no error.
            flow.emit(
                CheckEvent.Finished(
                    CheckOutcome(
                        results = results,
                        health = health.element,
                        trail = (trail.element ?: session.driver.state.value.trail)
                            ?.let { doc -> TrailDocument.read(doc) },
                        complete = finished?.complete == true && output.error == null,
                        mode = mode.element
                    )
                )
            )
        }
    }
}

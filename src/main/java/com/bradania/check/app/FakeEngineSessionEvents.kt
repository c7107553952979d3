package com.bradania.check.app

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<CheckEvent>.emitSessionEvents(
    session: FakeEngine.Session,
    engine: FakeEngine,
) {
    val request = session.request
    val online = request.lookUpOnline()
    val plan = request.plan
    val ownKey = request.ownKey?.takeIf { plan.engine is JudgeEngine.OwnKey }
    val usesModel = plan.usesModel
    val method = if (usesModel) CheckMode.MODEL else CheckMode.RULES
    val total = engine.dump.manuscript.claims.size
    emit(CheckEvent.Started(total, method))

    val rulings: List<CheckResult> = if (usesModel) {
        engine.dump.model.rules
    } else {
        engine.dump.rulesOnly.final.map { engine.strip(it, online) }
    }
    // Claims left unfilled when a stop breaks either loop fall back to the rules-only result for
    // that index when results are built.
    val slots = arrayOfNulls<CheckResult>(total)
    for ((index, result) in rulings.withIndex()) {
        if (session.stopped) break
        engine.pause(45)
        slots[index] = result
        emit(CheckEvent.Ruled(index, result))
    }

    var runComplete = slots.all { it != null }
    // Captured before the model pass, so a stop during judging clears runComplete but still allows
    // saving.
    val rulesComplete = runComplete
    if (runComplete) {
        emit(CheckEvent.RulesFinished(slots.filterNotNull().groupingBy { it.status }.eachCount()))
    }

    // A precomputed health value skips both the pause and the Health event.
    val health = session.precomputedHealth ?: engine.health(online)?.also {
        engine.pause(300)
        emit(CheckEvent.Health(it))
    }

    if (usesModel && runComplete) {
        val realMethod = ownKey?.let(engine::ownKeyMethod)
        // Without an own key, the first method found in the final judgments is used; if none
        // carries one, this throws.
        val hashes = engine.reusableHashes(request.previousTrail, realMethod ?: engine.dump.model.final.firstNotNullOfOrNull { it.judgment.method }!!)
        var report = OwnKeyRunReport(
            ceiling = ownKey?.let { request.ownKeyLimitUSD },
        )
        for (index in engine.dump.model.judged) {
            if (session.stopped) { runComplete = false; break }
            var result = engine.strip(engine.dump.model.final[index], online)
            val reused = result.judgment.inputHash in hashes
            if (ownKey != null) result = engine.asOwnKey(result, ownKey)
            engine.pause(if (reused) 30 else if (ownKey != null) 700 else 350)
            slots[index] = result
            emit(CheckEvent.Judged(index, result, reused))
            if (ownKey != null && !reused) {
                // Only fresh answers are billed, e.g. three non-reused answers give 0.051 USD.
                report = report.copy(answered = report.answered + 1, spentUSD = report.spentUSD + 0.017)
                emit(CheckEvent.OwnKeyProgress(report))
            }
        }
    }

    val results = slots.mapIndexed { index, cached -> engine.annotate(cached ?: engine.dump.rulesOnly.final[index], index, online) }
    val baseline = if (usesModel) engine.dump.model.trail else engine.dump.rulesOnly.trail
    val trail = engine.trail(baseline, request.previousTrail, runComplete, ownKey)
    // Saving depends only on the rules pass having covered every claim.
    if (rulesComplete) emit(CheckEvent.Saved(trail))
    emit(CheckEvent.Finished(CheckOutcome(results, health, trail, runComplete, method)))
}

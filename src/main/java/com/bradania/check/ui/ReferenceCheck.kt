package com.bradania.check.ui

import com.bradania.check.app.HealthReport

/** Runs the engine's reference check for the run's request. */
class ReferenceCheck(private val run: CheckRun) {

    suspend operator fun invoke(): HealthReport? {
        val model = run.model
        val request = run.request
        // A null report passes through unchanged, and engine exceptions reach the caller.
        return model.engine.referenceCheck(request)
    }
}

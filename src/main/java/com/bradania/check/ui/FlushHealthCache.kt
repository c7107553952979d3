package com.bradania.check.ui

/** Flushes the model's health cache. */
class FlushHealthCache(private val run: CheckRun) {
    suspend operator fun invoke() {
        // Nothing is caught here, so a failed flush reaches the caller.
        run.model.healthCache.flush()
    }
}

package com.bradania.check.ui

import com.bradania.check.app.OwnKeyQuote

/** Asks the engine for a quote for the run's request. */
class QuoteTask(private val run: CheckRun) {

    suspend operator fun invoke(): OwnKeyQuote {
        val model = run.model
        val request = run.request
        // There is no fallback quote, so engine failures reach the caller.
        return model.engine.quote(request)
    }
}

package com.bradania.check.ui

import com.bradania.check.app.PaperRow

/** Loads the papers for the run's current results; on any failure the
 *  run's existing papers are returned instead. */
class LoadPapersOrDefault(private val run: CheckRun) {

    suspend operator fun invoke(): List<PaperRow> {
        // Catching Throwable also catches CancellationException, so even a cancelled load returns
        // run.papers.
        return try {
            val model = run.model
            val request = run.request
            // Results are copied into a list before the engine call.
            val results = run.results.toList()
            model.engine.papers(request, results)
        } catch (_: Throwable) {
            run.papers
        }
    }
}

package com.bradania.check.ui

import com.bradania.check.app.PaperRow

/** Loads the papers for the run's request without any results; on any
 *  failure an empty list is returned. */
class PapersOrEmpty(private val run: CheckRun) {

    suspend operator fun invoke(): List<PaperRow> {
        // Any failure, including cancellation, gives an empty list and never the run's existing
        // papers.
        return try {
            val model = run.model
            val request = run.request
            model.engine.papers(request, emptyList())
        } catch (_: Throwable) {
            emptyList()
        }
    }
}

package com.bradania.check.engine

/** The current phase of a check. */
sealed interface Phase {
    /**
     * Preparing is also what an absent or unrecognised phase name decodes to.
     */
    data object Preparing : Phase

    data object Confirming : Phase

    /** The rules pass has handled [done] of [total] items. */
    data class Rules(val done: Int, val total: Int) : Phase

    /** The model pass has handled [done] of [total] items. */
    data class Model(val done: Int, val total: Int) : Phase

    /** The check ended; [complete] tells whether it ran to the end. */
    data class Finished(val complete: Boolean) : Phase

    /**
     * Missing counts decode as 0 and a missing flag as false, so a bare "finished" reads as
     * incomplete.
     */
    companion object {
        /** Decodes a [PhaseJson]; an absent or unknown phase reads as [Preparing]. */
        fun of(p: PhaseJson?): Phase = when (p?.name) {
            "confirming" -> Confirming
            "rules" -> Rules(p.done ?: 0, p.total ?: 0)
            "model" -> Model(p.done ?: 0, p.total ?: 0)
            "finished" -> Finished(p.complete ?: false)
            else -> Preparing
        }
    }
}

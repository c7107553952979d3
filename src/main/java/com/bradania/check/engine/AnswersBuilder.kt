package com.bradania.check.engine

/**
 * Sammelt Antworten nach Typ und baut daraus [Answers].
 */
class AnswersBuilder {
    val model: ArrayList<ModelAnswerInput> = ArrayList()
    val ownKey: ArrayList<HttpAnswerInput> = ArrayList()
    val http: ArrayList<HttpAnswerInput> = ArrayList()
    val pdf: ArrayList<PdfAnswerInput> = ArrayList()

    /** Dispatch basierend auf Typ; unbekannte Typen werden ignoriert. */
    fun add(a: Any) {
        // Only the first matching branch runs, so a value fitting several types lands in one list
        // only; a value fitting none is dropped without error.
        when (a) {
            is ModelAnswerInput -> model.add(a)
            is PdfAnswerInput -> pdf.add(a)
            is OwnKeyAnswer -> ownKey.add(a.answer)
            is HttpAnswerInput -> http.add(a)
        }
    }

    /** Gibt null zurueck, wenn alle Listen leer sind; leere Listen werden als null uebernommen. */
    fun build(): Answers? {
        if (model.isEmpty() && ownKey.isEmpty() && http.isEmpty() && pdf.isEmpty()) {
            return null
        }
        // Empty lists become null, matching the null defaults of Answers.
        return Answers(
            model.takeIf { it.isNotEmpty() },
            ownKey.takeIf { it.isNotEmpty() },
            http.takeIf { it.isNotEmpty() },
            pdf.takeIf { it.isNotEmpty() },
        )
    }
}

package com.bradania.check.app

/** Verbatim quoting: the quote a claim shows should be the sentence that
 *  best matches it, not an arbitrary slice of the paragraph. */
object Quotes {
    /**
     * The sentence (plus its follow-up, if any) from [paragraph] that
     * shares the most terms with [near], capped at 400 characters.
     * Ties keep the earlier sentence. Paragraphs of two sentences or
     * fewer are returned whole, capped the same way.
     */
    fun shortQuote(paragraph: String, near: String): String {
        val sentences = sentences(paragraph)
        // Two sentences fit in one window anyway, so no scoring is needed.
        if (sentences.size <= 2) return paragraph.take(400)
        val want = Tokenizer.terms(near).toSet()
        var best = 0
        // Starting below zero lets the first window win even when it shares no terms.
        var bestScore = -1
        for (i in sentences.indices) {
            val window = sentences[i] +
                if (i + 1 < sentences.size) " " + sentences[i + 1] else ""
            val score = Tokenizer.terms(window).toSet().intersect(want).size
            // Strict greater-than keeps the earlier window on a tie.
            if (score > bestScore) { bestScore = score; best = i }
        }
        val window = sentences[best] +
            if (best + 1 < sentences.size) " " + sentences[best + 1] else ""
        return window.take(400)
    }

    /** Sentence boundaries: the CJK full stops anywhere, `.!?` only
     *  when followed by a space and then an uppercase letter, a digit
     *  or nothing more — minus a short list of abbreviations it would
     *  otherwise cut mid-sentence. */
    private val ABBREVIATIONS = setOf(
        "e.g", "i.e", "al", "fig", "figs", "eq", "eqs", "ref", "refs",
        "vs", "cf", "dr", "mr", "ms", "no", "vol", "pp", "approx")

    fun sentences(text: String): List<String> {
        val out = mutableListOf<String>()
        var start = 0
        var i = 0
        while (i < text.length) {
            val c = text[i]
            val end = when {
                // These full stops end a sentence without needing a following space.
                c == '。' || c == '！' || c == '？' -> i + 1
                (c == '.' || c == '!' || c == '?') &&
                    i + 2 <= text.length &&
                    (i + 1 == text.length || text[i + 1] == ' ') -> {
                    val next = text.drop(i + 1).trimStart().firstOrNull()
                    // The word just before the stop is checked against the abbreviations, so "No.
                    // 5" stays whole.
                    val word = text.substring(start, i).substringAfterLast(' ')
                    when {
                        next == null -> i + 1
                        (next.isUpperCase() || next.isDigit()) &&
                            word.lowercase() !in ABBREVIATIONS -> i + 1
                        else -> 0
                    }
                }
                else -> 0
            }
            // Zero marks no boundary, since a real end is always at least i + 1.
            if (end > 0) {
                text.substring(start, end).trim()
                    .takeIf { it.isNotEmpty() }?.let(out::add)
                start = end
            }
            i++
        }
        // Text after the last boundary becomes the last sentence, including a stop that is the
        // very last character.
        text.substring(start).trim().takeIf { it.isNotEmpty() }?.let(out::add)
        return out
    }
}

package com.bradania.check.llama

/**
 * The way a prompt becomes the blocks handed to the model.
 *
 * The rendered chat template is split around the inserted system and user text, so template text
 * (which may carry special tokens) and inserted text are kept apart. A rendering that cannot be
 * recognised falls back to the shipped ChatML baseline.
 */
object PromptTemplate {

    /**
     * Each marker must appear exactly once in a rendering, with system before user, or the
     * rendering is rejected.
     */
    const val SYSTEM_SLOT = "BRADANIA-SYSTEM-SLOT"
    const val USER_SLOT = "BRADANIA-USER-SLOT"

    /** The shipped baseline, built from [SYSTEM_SLOT] and [USER_SLOT]. */
    const val CHAT_ML = "<|im_start|>system\n$SYSTEM_SLOT<|im_end|>\n" +
        "<|im_start|>user\n$USER_SLOT<|im_end|>\n" +
        "<|im_start|>assistant\n"

    /** An empty, already-closed thinking block, appended when the caller asks for it. */
    const val CLOSED_THINKING = "<think>\n\n</think>\n\n"

    /**
     * Splits the rendered template around the text being inserted.
     *
     * Returns the blocks in order, each flagged whether it is template text. Returns an empty list
     * when neither [rendered] nor [CHAT_ML] can be split.
     */
    fun segments(rendered: String?, system: String, user: String, closesThinking: Boolean): List<Segment> =
        rendered?.let { segmentsCut(system, user, closesThinking, it) }
            // A missing or unrecognised rendering falls back to the baseline, checked the same way.
            ?: segmentsCut(system, user, closesThinking, CHAT_ML)
            ?: emptyList()

    /**
     * [text] split so that every occurrence of any of [literals] is cut right after its first code
     * point, leaving no piece that contains a whole literal.
     */
    fun piecesBreaking(literals: List<String>, text: String): List<String> {
        if (literals.isEmpty() || text.isEmpty()) return listOf(text)

        val pieces = ArrayList<String>()
        var rest = text
        while (true) {
            val first = literals
                .mapNotNull { rest.indexOf(it).takeIf { index -> index >= 0 } }
                .minOrNull() ?: break
            // One whole code point at a time, so no piece is left dangling over a surrogate pair.
            val cut = first + Character.charCount(rest.codePointAt(first))
            pieces += rest.substring(0, cut)
            rest = rest.substring(cut)
        }
        pieces += rest
        return pieces
    }

    /**
     * One ordered stretch of the prompt.
     *
     * @property isTemplate true for text taken from the template, false for the inserted system and
     *   user text.
     */
    data class Segment(val text: String, val isTemplate: Boolean)

    private fun segmentsCut(system: String, user: String, closesThinking: Boolean, rendered: String): List<Segment>? {
        val s = rendered.indexOf(SYSTEM_SLOT).takeIf { it >= 0 } ?: return null
        /**
         * The search starts past the system marker, so the two markers cannot overlap.
         */
        val u = rendered.indexOf(USER_SLOT, s + SYSTEM_SLOT.length).takeIf { it >= 0 } ?: return null
        // A second occurrence of either marker makes the cut ambiguous.
        val uEnd = u + USER_SLOT.length
        if (rendered.indexOf(SYSTEM_SLOT, s + SYSTEM_SLOT.length) >= 0) return null
        if (rendered.indexOf(USER_SLOT, uEnd) >= 0) return null
        // The user marker must not appear ahead of the system marker.
        if (rendered.substring(0, s).contains(USER_SLOT)) return null

        /**
         * There are always five blocks, alternating template and inserted text, and template
         * blocks may be empty. For CHAT_ML the first is "<|im_start|>system\n" and the middle one
         * is "<|im_end|>\n<|im_start|>user\n".
         */
        return buildList {
            add(Segment(rendered.substring(0, s), isTemplate = true))
            add(Segment(system, isTemplate = false))
            add(Segment(rendered.substring(s + SYSTEM_SLOT.length, u), isTemplate = true))
            add(Segment(user, isTemplate = false))
            // The closed thinking block, if asked for, goes after the rest of the template.
            val tail = rendered.substring(uEnd) + if (closesThinking) CLOSED_THINKING else ""
            add(Segment(tail, isTemplate = true))
        }
    }
}

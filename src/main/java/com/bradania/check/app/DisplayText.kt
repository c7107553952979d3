package com.bradania.check.app

/**
 * Human-readable text from strings that may carry LaTeX markup: protective
 * braces ("{LLM}-as-a-judge"), commands ("\emph{}") and accent escapes.
 */
object DisplayText {
    /**
     * Cleaned text with TeX dash ligatures turned into real dashes.
     */
    fun title(raw: String): String = cleanLaTeX(raw)
        .replace("---", "—") // emdash
        .replace("--", "–") // endash

    fun cleanLaTeX(raw: String): String {
        var s = raw
        // Font/emphasis commands carry content worth keeping.
        s = s.replace(Regex("""\\(?:emph|textit|textbf|textsc|mathrm|text)\{([^{}]*)\}"""), "$1")
        // Accent commands: keep the letter, composed with its combining mark where possible.
        s = s.replace(Regex("""\\['`^"~=.]\{?([A-Za-z])\}?""")) { m ->
            accent(m.value.getOrNull(1) ?: ' ', m.groupValues[1])
        }
        // Runs after the accent step, so "\~{n}" is already consumed; any remaining "~" is a tie
        // and becomes a space.
        s = s.replace("\\&", "&").replace("\\%", "%").replace("\\_", "_").replace("~", " ")
        // Any remaining braces are removed.
        s = s.replace("{", "").replace("}", "")
        // Joins newlines and spacing left by removed markup into single spaces.
        return s.replace(Regex("""\s+"""), " ").trim()
    }

    private fun accent(mark: Char, letter: String): String {
        val combining = when (mark) {
            '`' -> 0x0300
            '\'' -> 0x0301
            '^' -> 0x0302
            '~' -> 0x0303
            '=' -> 0x0304
            '.' -> 0x0307
            '"' -> 0x0308
            else -> return letter
        }.toChar()
        // NFC merges letter and mark into one precomposed character when one exists, e.g. "e" plus
        // U+0301 becomes "é"; otherwise both stay.
        return java.text.Normalizer.normalize("$letter$combining", java.text.Normalizer.Form.NFC)
    }
}

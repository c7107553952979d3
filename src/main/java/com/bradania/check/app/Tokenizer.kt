package com.bradania.check.app

import java.util.Locale

/**
 * Splits text into words and content terms the same way everywhere the app compares texts: the
 * claim hash, quotes, highlights and number matching. Text is [fold]ed first; a word is a run of
 * letters and digits, and Chinese, Japanese and Korean script, written without spaces, is taken
 * character by character.
 */
object Tokenizer {
    /** Function words that say nothing about what a sentence claims. */
    private val STOP_WORDS = setOf(
        "a", "an", "and", "are", "as", "at", "be", "been", "by", "for", "from", "has", "have",
        "in", "into", "is", "it", "its", "of", "on", "or", "than", "that", "the", "their", "these",
        "this", "those", "to", "was", "were", "which", "with",
    )

    /** The folded words of [text] in order; each CJK character is a word of its own. */
    fun words(text: String): List<String> = runs(fold(text)).flatMap { (run, cjk) ->
        if (cjk) characters(run) else listOf(run)
    }

    /**
     * The content terms of [text]: its words without function words and single letters, and
     * for CJK runs the overlapping two-character pieces (a lone character stands for itself).
     */
    fun terms(text: String): List<String> = runs(fold(text)).flatMap { (run, cjk) ->
        if (cjk) {
            val chars = characters(run)
            if (chars.size == 1) chars else chars.zipWithNext { a, b -> a + b }
        } else if (run in STOP_WORDS || run.length == 1 && run[0].isLetter()) {
            emptyList()
        } else listOf(run)
    }

    /**
     * Lowercased, with every decimal digit (full-width, Arabic-Indic, Devanagari…) written as its
     * ASCII digit and full-width ASCII forms as their ASCII selves, so "３．５％" reads "3.5%".
     */
    fun fold(text: String): String {
        val out = StringBuilder(text.length)
        text.codePoints().forEach { cp ->
            when {
                cp in 0x30..0x39 -> out.appendCodePoint(cp)
                Character.isDigit(cp) -> out.append('0' + Character.digit(cp, 10))
                cp in 0xFF01..0xFF5E -> out.appendCodePoint(cp - 0xFEE0)
                else -> out.appendCodePoint(cp)
            }
        }
        return out.toString().lowercase(Locale.ROOT)
    }

    fun isCJK(c: Char): Boolean = isCJK(c.code)

    /** Han, kana (with the long-vowel mark) and Hangul. */
    fun isCJK(cp: Int): Boolean = cp == 0x30FC || when (Character.UnicodeScript.of(cp)) {
        Character.UnicodeScript.HAN, Character.UnicodeScript.HIRAGANA,
        Character.UnicodeScript.KATAKANA, Character.UnicodeScript.HANGUL -> true
        else -> false
    }

    /** A letter, or a mark that belongs to one (the vowel signs of Indic scripts). */
    fun isLetter(cp: Int): Boolean = Character.isLetter(cp) || when (Character.getType(cp)) {
        Character.NON_SPACING_MARK.toInt(), Character.COMBINING_SPACING_MARK.toInt() -> true
        else -> false
    }

    fun isNumber(cp: Int): Boolean = Character.isDigit(cp)

    /** Runs of word characters in folded [text], each flagged whether it is CJK. */
    private fun runs(text: String): List<Pair<String, Boolean>> {
        val out = mutableListOf<Pair<String, Boolean>>()
        val run = StringBuilder()
        var cjk = false
        fun flush() { if (run.isNotEmpty()) out += run.toString() to cjk; run.setLength(0) }
        text.codePoints().forEach { cp ->
            val isCjk = isCJK(cp)
            when {
                isCjk || isLetter(cp) || isNumber(cp) -> {
                    if (run.isNotEmpty() && isCjk != cjk) flush()
                    cjk = isCjk
                    run.appendCodePoint(cp)
                }
                else -> flush()
            }
        }
        flush()
        return out
    }

    private fun characters(run: String): List<String> =
        run.codePoints().toArray().map { String(Character.toChars(it)) }
}

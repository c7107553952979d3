package com.bradania.check.app

/// Pure highlighter: given a passage and a claim, returns the character ranges to color — shared
/// terms and claim-backed number mentions in the passage, and shared terms, passage-backed numbers
/// and unsupported numbers in the claim. Offsets are Kotlin-string (UTF-16) indices.
object Highlighter {

    /// Everything to color: `words` are shared content terms, `numbers` are number mentions the
    /// other text backs, and `missingNumbers` are claim mentions the passage lacks (only populated
    /// by `claimMarks`; empty on the passage side).
    data class Marks(
        val words: List<IntRange> = emptyList(),
        val numbers: List<IntRange> = emptyList(),
        val missingNumbers: List<IntRange> = emptyList()
    )

    /**
     * Ranges are inclusive. tokens() never sets isNumber and isCJK together.
     */
    data class Token(val range: IntRange, val isNumber: Boolean, val isCJK: Boolean)

    /// The claim with its terms shared with the passage and its passage-backed numbers marked, plus
    /// the claim numbers the passage does not back.
    fun claimMarks(claim: String, passage: String): Marks {
        /**
         * A set, so each word token checks membership without rescanning the passage.
         */
        val termsInPassage = Tokenizer.terms(passage).toSet()
        val numbersInPassage = Numbers.mentions(passage)
        val words = mutableListOf<IntRange>()
        val numbers = mutableListOf<IntRange>()
        val missingNumbers = mutableListOf<IntRange>()
        for (t in tokens(claim)) {
            val piece = claim.substring(t.range)
            if (t.isNumber) {
                val claimNums = Numbers.mentions(piece)
                // Tokens that yield no number mention are left uncolored.
                if (claimNums.isEmpty()) continue
                // A number token counts as supported only if the passage backs every mention in it.
                val allSupported = claimNums.all { n -> numbersInPassage.any { Numbers.matches(n, it) } }
                if (allSupported) numbers.add(t.range) else missingNumbers.add(t.range)
            } else if (t.isCJK) {
                // CJK runs are matched piece by piece (see cjkMatches).
                words.addAll(cjkMatches(claim, t.range, termsInPassage))
            } else {
                // A token is tested as a whole by its first folded term.
                val term = Tokenizer.terms(piece).firstOrNull() ?: continue
                if (termsInPassage.contains(term)) words.add(t.range)
            }
        }
        return Marks(words, numbers, missingNumbers)
    }

    /// The passage with the terms it shares with the claim and the numbers the claim backs marked.
    fun passageMarks(passage: String, claim: String): Marks {
        val termsInClaim = Tokenizer.terms(claim).toSet()
        val numbersInClaim = Numbers.mentions(claim)
        val words = mutableListOf<IntRange>()
        val numbers = mutableListOf<IntRange>()
        for (t in tokens(passage)) {
            val piece = passage.substring(t.range)
            if (t.isNumber) {
                // On the passage side one matching mention is enough to mark the token, while the
                // claim side needs all of them.
                if (Numbers.mentions(piece).any { f -> numbersInClaim.any { Numbers.matches(it, f) } })
                    numbers.add(t.range)
            } else if (t.isCJK) {
                // CJK runs are matched piece by piece (see cjkMatches).
                words.addAll(cjkMatches(passage, t.range, termsInClaim))
            } else {
                // A token is tested as a whole by its first folded term.
                val term = Tokenizer.terms(piece).firstOrNull() ?: continue
                if (termsInClaim.contains(term)) words.add(t.range)
            }
        }
        return Marks(words, numbers)
    }

    /// Word, number, and CJK runs in source order; punctuation and whitespace are skipped.
    fun tokens(text: String): List<Token> {
        val out = mutableListOf<Token>()
        var i = 0
        val n = text.length
        while (i < n) {
            val ch = text[i]
            when {
                // This is checked before isLetter, so characters isCJK accepts never start a word
                // token even when Kotlin counts them as letters.
                Tokenizer.isCJK(ch) -> {
                    // One token per CJK run.
                    var j = i
                    while (j < n && Tokenizer.isCJK(text[j])) j++
                    out.add(Token(i until j, isNumber = false, isCJK = true))
                    i = j
                }
                ch.isDigit() -> {
                    // A digit run with internal thousands/decimal separators (1,000 1.500), and a
                    // trailing '%' folded into the token.
                    var j = i + 1
                    while (j < n) {
                        val c = text[j]
                        if (c.isDigit()) j++
                        else if ((c == '.' || c == ',') && j + 1 < n && text[j + 1].isDigit()) j++
                        else break
                    }
                    // '%' is folded in only when it directly follows the digits.
                    if (j < n && text[j] == '%') j++
                    out.add(Token(i until j, isNumber = true, isCJK = false))
                    i = j
                }
                ch.isLetter() -> {
                    var j = i + 1
                    // Digits after letters stay in the word, so "COVID19" is one token. A CJK
                    // character ends the run and starts its own token.
                    while (j < n && (text[j].isLetter() || text[j].isDigit()) && !Tokenizer.isCJK(text[j])) j++
                    out.add(Token(i until j, isNumber = false, isCJK = false))
                    i = j
                }
                else -> i++
            }
        }
        return out
    }

    /// Match ranges inside a CJK run. A single character is tested as-is; a longer run is tested
    /// by overlapping two-character pieces, and the hits are merged. Each piece is folded before
    /// the lookup.
    fun cjkMatches(text: String, range: IntRange, terms: Set<String>): List<IntRange> {
        // A run of one character has no two-character piece, so it is looked up whole.
        if (range.last - range.first + 1 == 1) {
            return if (terms.contains(Tokenizer.fold(text.substring(range)))) listOf(range) else emptyList()
        }
        val hits = mutableListOf<IntRange>()
        // A run of length L gives L-1 pieces. For example, 0..3 gives 0..1, 1..2 and 2..3. Lone
        // characters inside a longer run are never tested.
        for (j in range.first until range.last) {
            val slice = IntRange(j, j + 1)
            if (terms.contains(Tokenizer.fold(text.substring(slice)))) hits.add(slice)
        }
        return merged(hits)
    }

    /// Sorted, and coalesce ranges that touch or overlap, so adjacent hits read as one marked span.
    fun merged(ranges: List<IntRange>): List<IntRange> {
        val out = mutableListOf<IntRange>()
        for (r in ranges.sortedBy { it.first }) {
            val last = out.lastOrNull()
            // Touching also merges: 0..1 with 2..3 gives 0..3, and 0..1 with 1..2 gives 0..2.
            if (last != null && r.first <= last.last + 1) {
                out[out.size - 1] = last.first..maxOf(last.last, r.last)
            } else {
                out.add(r)
            }
        }
        return out
    }

    fun isCJK(c: Char): Boolean = Tokenizer.isCJK(c)
}

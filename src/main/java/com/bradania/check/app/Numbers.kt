/*
 * Finds numeric quantities in free text and decides whether a claimed quantity agrees with a found
 * one. mentions walks the folded text by code point and reads digit runs with thousands separators
 * and a decimal point. It also reads exponent or ×10 tails, percent markers and scale words, and
 * picks up a few spelled-out English numbers. Each hit becomes a NumberMention holding the value,
 * a percent flag, the written decimals and the raw text. matches then compares two mentions,
 * allowing for percent against fraction, rounding to the claim's precision, and significant-digit
 * rounding for large claims written with words.
 */
package com.bradania.check.app

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

object Numbers {
    /**
     * Works on a code-point array, so lookbehinds and raw spans index whole characters. The cursor
     * i moves forward on every pass: past a parsed mention, a skipped token, a letter run or a
     * single code point.
     */
    fun mentions(text: String): List<NumberMention> {
        val chars = Tokenizer.fold(text).replace("∼", "~").codePoints().toArray()
        val out = mutableListOf<NumberMention>()
        var i = 0
        while (i < chars.size) {
            val c = chars[i]
            if (c in 48..57) {
                // Digits glued to a name letter, as in "A4" or "mp3", belong to that token and are
                // skipped whole.
                if (i > 0 && isNameLetter(chars[i - 1])) { i = skipNumber(chars, i); continue }
                // The same applies to a name letter, then a hyphen or minus character, then
                // digits, as in "COVID-19".
                if (i > 1 && (chars[i - 1] == 0x2D || chars[i - 1] == 0x2011 || chars[i - 1] == 0x2212) && isNameLetter(chars[i - 2])) {
                    i = skipNumber(chars, i); continue
                }
                var j = i
                val digits = StringBuilder()
                // Counts the digits written after the point; matches later uses this as the
                // claim's precision.
                var decimals = 0
                var seenPoint = false
                var groupedBySpace = false
                while (j < chars.size) {
                    val d = chars[j]
                    when {
                        d in 48..57 -> {
                            digits.appendCodePoint(d)
                            if (seenPoint) decimals += 1
                            j += 1
                        }
                        // A comma is dropped only when exactly three digits follow it, so
                        // "1,234,567" reads as 1234567 while "1,2345" stops at the comma.
                        d == ','.code && !seenPoint && isThousandsGroup(chars, j + 1) -> j += 1
                        (d == 0x00A0 || d == 0x2009 || d == 0x202F || d == 0x20) && !seenPoint &&
                            (d != 0x20 || digits.length <= 3 || groupedBySpace) && isThousandsGroup(chars, j + 1) -> {
                            // An ordinary space groups digits only while the leading part has at
                            // most three digits or spacing is already in use. So "12 345" gives
                            // 12345, but "2024 100" stays two numbers; the other space characters
                            // group without that limit.
                            groupedBySpace = true
                            j += 1
                        }
                        d == '.'.code && !seenPoint && isDigitAt(chars, j + 1) -> {
                            seenPoint = true
                            digits.append('.')
                            j += 1
                        }
                        else -> break
                    }
                }
                val s = digits.toString()
                val parsed = s.toDoubleOrNull()
                // When parsing fails, the scanned span is dropped and scanning resumes after it.
                if (parsed == null) { i = j; continue }
                var value: Double = parsed
                var raw = sliceCodePoints(chars, i, j)
                // Only one suffix form applies. "1.5e3" gives 1500 with decimals max(0, 1 - 3) =
                // 0, so the shifted point leaves no fractional precision.
                val exp = exponentSuffix(chars, j)
                if (exp != null) {
                    value *= 10.0.pow(exp.first)
                    raw += sliceCodePoints(chars, j, j + exp.second); j += exp.second
                    decimals = max(0, decimals - exp.first.toInt())
                } else if (digits.toString() == "10" && j + 1 < chars.size &&
                    chars[j] == 0x2212 && isDigitAt(chars, j + 1)) {
                    // "10−6" written with a minus sign as a power of ten
                    var e = j + 1
                    while (isDigitAt(chars, e)) e += 1
                    val exponent = sliceCodePoints(chars, j + 1, e).toDouble()
                    value = 10.0.pow(-exponent)
                    raw += sliceCodePoints(chars, j, e); j = e
                    // Here decimals equals the exponent, so "10−6" yields the value 1e-6 with 6
                    // decimals.
                    decimals = exponent.toInt()
                } else {
                    // Without e-notation, a "×10^3" tail scales the value: "2.5×10^3" gives 2500,
                    // with decimals 1 - 3 clamped to 0.
                    val times = timesTenSuffix(chars, j)
                    if (times != null) {
                        value *= times.first
                        raw += sliceCodePoints(chars, j, j + times.second); j += times.second
                        decimals = max(0, decimals - times.third)
                    }
                }
                var k = j
                // Whitespace between the number and its unit is skipped; k == j afterwards means
                // the unit is attached directly to the digits.
                while (k < chars.size && (chars[k] == 0x20 || chars[k] == 0xA0 || chars[k] == 0x2009)) k += 1
                // Up to twelve lowercased code points after the gap are enough to recognise the
                // longest unit word.
                val rest = sliceCodePoints(chars, k, min(chars.size, k + 12)).lowercase()
                var percent = false
                if (k < chars.size && chars[k] == '%'.code) {
                    percent = true; raw += "%"; j = k + 1
                } else if (rest.startsWith("percent") || rest.startsWith("per cent") || rest.startsWith("pct")) {
                    percent = true
                    // The cursor advances by the length of the spelling found, but raw is
                    // normalised to " percent" for all three spellings.
                    raw += " percent"; j = k + when { rest.startsWith("per cent") -> 8; rest.startsWith("pct") -> 3; else -> 7 }
                } else if (scaleWord(rest, k == j)?.let { value *= it.first; raw += sliceCodePoints(chars, j, k + it.second); j = k + it.second } != null) {
                    // value, raw and cursor are updated inside the let above
                } else if (k < chars.size && (chars[k] == 0x78 || chars[k] == 0x58) && (k + 1 >= chars.size || !Tokenizer.isLetter(chars[k + 1]))) {
                    // a trailing multiplier "x" ("3x") joins the raw text
                    raw += "x"; j = k + 1
                }
                // a number directly followed by a letter ("3rd", "12th") is skipped as
                // a token, not taken as a quantity
                if (percent || j >= chars.size || !isNameLetter(chars[j]) || k != j) {
                    // "12 apples" is kept because whitespace separates the word (k != j), while
                    // "12th" is skipped because a name letter follows directly.
                    out.add(NumberMention(value, percent, decimals, raw))
                    i = max(j, i + 1)                                            // always advance
                } else {
                    i = skipNumber(chars, j)
                }
            } else if (Tokenizer.isLetter(c) && (i == 0 || !Tokenizer.isLetter(chars[i - 1]))) {
                var j = i
                while (j < chars.size && Tokenizer.isLetter(chars[j])) j += 1
                // The whole letter run is looked up, so "someone" never yields "one".
                NUMBER_WORDS[sliceCodePoints(chars, i, j).lowercase()]?.let {
                    out.add(NumberMention(it, false, 0, sliceCodePoints(chars, i, j).lowercase()))
                }
                i = j
            } else i += 1
        }
        return out
    }

    /**
     * Returns the exponent and the length consumed from the 'e'. It takes one to three exponent
     * digits with no letter right after, so "3e6" gives (6.0, 2), while "3em" and "2e1000" return
     * null.
     */
    private fun exponentSuffix(chars: IntArray, j: Int): Pair<Double, Int>? {
        // "3e6" = 3,000,000; the sign is optional
        if (j + 1 < chars.size && (chars[j] == 'e'.code || chars[j] == 'E'.code)) {
            var k = j + 1
            var sign = 1.0
            if (chars[k] == '-'.code || chars[k] == 0x2212) { sign = -1.0; k += 1 }
            else if (chars[k] == '+'.code) k += 1
            val start = k
            while (k < chars.size && chars[k] in 48..57) k += 1
            if (k > start && k - start <= 3 && (k >= chars.size || !Tokenizer.isLetter(chars[k]))) {
                return Pair(sign * sliceCodePoints(chars, start, k).toDouble(), k - j)
            }
        }
        return null
    }

    /**
     * Returns multiplier, consumed length and exponent: "×10^-3" gives (0.001, 6, -3).
     */
    private fun timesTenSuffix(chars: IntArray, j: Int): Triple<Double, Int, Int>? {
        // "×10^6" notation: ×/x/· then 10, optional ^ and optional {
        var k = j
        // Spaces may surround the multiplication sign, as in "3 × 10^6".
        while (k < chars.size && chars[k] == 0x20) k += 1
        if (k >= chars.size || (chars[k] != 0xD7 && chars[k] != 'x'.code && chars[k] != 0xB7)) return null
        k += 1
        while (k < chars.size && chars[k] == 0x20) k += 1
        if (k + 2 >= chars.size || chars[k] != '1'.code || chars[k + 1] != '0'.code) return null
        k += 2
        if (k < chars.size && chars[k] == '^'.code) k += 1
        if (k < chars.size && chars[k] == '{'.code) k += 1
        var sign = 1.0
        if (k < chars.size && (chars[k] == '-'.code || chars[k] == 0x2212)) { sign = -1.0; k += 1 }
        val start = k
        while (k < chars.size && chars[k] in 48..57) k += 1
        // Requires one to three exponent digits, as with e-notation; "×10^" alone returns null.
        if (k <= start || k - start > 3) return null
        // consume the "}" only when there was a real exponent
        val digits = sliceCodePoints(chars, start, k)
        if (k < chars.size && chars[k] == '}'.code) k += 1
        val exponent = sign * digits.toDouble()
        return Triple(10.0.pow(exponent), k - j, exponent.toInt())
    }

    /**
     * Consumes a run of letters and numbers, keeping a dot that sits before a number. It returns
     * at least start + 1, so the caller always progresses.
     */
    private fun skipNumber(chars: IntArray, start: Int): Int {
        var j = start
        while (j < chars.size &&
            (Tokenizer.isLetter(chars[j]) || Tokenizer.isNumber(chars[j]) ||
                (chars[j] == '.'.code && j + 1 < chars.size && Tokenizer.isNumber(chars[j + 1])))) {
            j += 1
        }
        return max(j, start + 1)
    }

    /**
     * True when positions j to j+2 are digits and j+3 is not, meaning exactly one three-digit
     * group.
     */
    private fun isThousandsGroup(chars: IntArray, j: Int): Boolean =
        j + 2 < chars.size && (0 until 3).all { chars[j + it] in 48..57 } &&
            !(j + 3 < chars.size && chars[j + 3] in 48..57)

    // CJK letters do not make a number part of a name token: "234年" keeps its number
    fun isNameLetter(cp: Int): Boolean = Tokenizer.isLetter(cp) && !Tokenizer.isCJK(cp)

    /**
     * Long scale words match with or without a gap, as in "2 million". The CJK characters and the
     * short k/m/b/bn suffixes match only when attached to the digits, so "3 k" stays 3.
     */
    private fun scaleWord(rest: String, attached: Boolean): Pair<Double, Int>? {
        for ((w, v) in listOf("trillion" to 1e12, "billion" to 1e9, "million" to 1e6, "thousand" to 1e3)) {
            if (rest.startsWith(w)) return Pair(v, w.length)
        }
        if (attached && rest.isNotEmpty()) {
            // CJK scale characters: 万/萬 ten thousand, 亿/億 hundred million
            when (rest[0]) {
                '亿', '億' -> return Pair(1e8, 1)
                '万', '萬' -> return Pair(1e4, 1)
            }
            // a one-letter scale suffix needs a word boundary: "3k" is 3,000 but
            // "3kg" and "3m2" are not scaled
            val boundary = rest.getOrNull(1)?.let { !it.isLetter() && !it.isDigit() } ?: true
            // "bn" is checked before the boundary test, which its second letter would otherwise
            // fail, as in "2bn".
            if (rest.startsWith("bn") && rest.getOrNull(2)?.isLetter() != true) return Pair(1e9, 2)
            if (!boundary) return null
            return when (rest[0]) {
                'k' -> Pair(1e3, 1); 'm' -> Pair(1e6, 1); 'b' -> Pair(1e9, 1); else -> null
            }
        }
        return null
    }

    /**
     * Direction matters: the found value is rounded to the claim's precision, never the reverse.
     */
    fun matches(claim: NumberMention, found: NumberMention): Boolean {
        if (claim.percent != found.percent) {
            val cv = if (claim.percent) claim.value / 100 else claim.value
            val fv = if (found.percent) found.value / 100 else found.value
            // Percent against plain: "25%" matches 0.25 because both reduce to 0.25. The tolerance
            // is relative, with a floor of 1e-9 for values below 1.
            return abs(cv - fv) < 1e-9 * max(1.0, abs(cv))
        }
        if (claim.value != found.value && !(abs(claim.value - found.value) <= 1e-9 * maxOf(abs(claim.value), abs(found.value)))) {
            // round the found value half up to the claim's decimals and only then compare
            val scale = 10.0.pow(claim.decimals)
            // A claim of 3.1 (1 decimal) against a found 3.14 gives floor(31.4 + 0.5) / 10 = 3.1,
            // a match. A found value with no more decimals than the claim is not rounded here.
            if (claim.decimals < found.decimals && floor(found.value * scale + 0.5) / scale == claim.value) return true
            // large claims written with letters ("1.24 million") are compared at the
            // claim's significant digits
            if (claim.value >= 1000 && found.value >= 1000 &&
                claim.raw.any { it.isLetter() }) {
                // "1.24 million" has 3 significant digits, so magnitude = 10^(6 - 3 + 1) = 10^4. A
                // found 1,238,000 rounds to 124 × 10^4 = 1,240,000, which matches.
                val magnitude = 10.0.pow(floor(log10(claim.value)) - significantDigits(claim) + 1)
                return floor(found.value / magnitude + 0.5) * magnitude == claim.value
            }
            return false
        }
        return true
    }

    private fun significantDigits(m: NumberMention): Int {
        // Counts the raw digits with leading and trailing zeros stripped: "1,500 million" gives 2,
        // and a raw of only zeros gives 1.
        val digits = m.raw.filter { it.isDigit() }.dropWhile { it == '0' }
        return max(1, digits.reversed().dropWhile { it == '0' }.length)
    }

    // Code-point-aware slicing: raw spans never cut a surrogate pair
    private fun isDigitAt(chars: IntArray, k: Int): Boolean = k < chars.size && chars[k] in 48..57
    /**
     * Indices are code-point positions in the array built by mentions, not UTF-16 offsets.
     */
    private fun sliceCodePoints(chars: IntArray, from: Int, to: Int): String =
        String(chars, from, to - from)

    /**
     * Hits from this table get decimals 0 and are never percent.
     */
    private val NUMBER_WORDS: Map<String, Double> = mapOf(
        "one" to 1.0, "two" to 2.0, "three" to 3.0, "four" to 4.0, "five" to 5.0, "six" to 6.0,
        "seven" to 7.0, "eight" to 8.0, "nine" to 9.0, "ten" to 10.0, "eleven" to 11.0,
        "twelve" to 12.0, "fifteen" to 15.0, "twenty" to 20.0, "thirty" to 30.0,
        "fifty" to 50.0, "hundred" to 100.0
    )
}

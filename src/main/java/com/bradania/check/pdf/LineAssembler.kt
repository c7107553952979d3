package com.bradania.check.pdf

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Regroups a page's characters into lines and turns each line into a
 * [PdfLine], positioned relative to the given origin.
 */
internal object LineAssembler {
    private const val HYPHEN_CHAR_LIST = 0x02
    private const val HYPHEN_PAGE_TEXT = 0xFFFE

    /**
     * Characters must arrive in reading order; a new line starts either after a break signal the
     * band does not continue, or when a printed character leaves the band vertically.
     */
    fun lines(chars: List<PdfChar>, originX: Float = 0f, originY: Float = 0f): List<PdfLine> {
        val result = mutableListOf<PdfLine>()
        var current = mutableListOf<PdfChar>()
        var band: Band? = null
        var breakSeen = false
        // Resets the band too, so the next line is measured only from its own characters; lines
        // that make rejects are dropped.
        fun flush() {
            make(current, originX, originY)?.let { result.add(it) }
            current = mutableListOf()
            band = null
        }
        for (source in chars) {
            if (source.isLineBreak()) {
                // A hard-wrapped value arrives as a line-break glyph followed
                // by the wrapped text, sometimes on the same reported band.
                breakSeen = true
                continue
            }
            val char = normalized(source) ?: continue
            val printed = !char.isSpace() && char.hasBox
            // Only a printed character settles a pending break; spaces and box-less characters
            // after it leave the break pending.
            if (breakSeen && printed) {
                val last = band
                val continued = last != null && last.continuedBy(char)
                if (continued) {
                    val previous = current.lastOrNull()
                    // Restores the word gap a wrap swallowed: at size 10, a gap over 1.5 points
                    // becomes a space.
                    if (previous != null &&
                        !previous.isSpace() &&
                        char.looseLeft - last.right > 0.15f * max(last.size, char.size)
                    ) {
                        current.add(char.copy(text = " "))
                    }
                } else {
                    flush()
                }
                breakSeen = false
            } else if (printed && band?.leftBy(char) == true) {
                flush()
            }
            // Spaces and box-less characters ride along in the line without stretching the band.
            if (printed) {
                band = (band ?: Band(char)).with(char)
            }
            current.add(char)
            if (isHyphenStandIn(source)) {
                breakSeen = true
            }
        }
        // Emits the characters still pending after the last one.
        flush()
        return result
    }

    private fun isHyphenStandIn(char: PdfChar): Boolean {
        val code = char.text.codePointAt(0)
        return code == HYPHEN_PAGE_TEXT || code == HYPHEN_CHAR_LIST
    }

    private fun normalized(char: PdfChar): PdfChar? {
        val code = char.text.codePointAt(0)
        return when {
            // Hyphen stand-ins become a real hyphen.
            code == HYPHEN_PAGE_TEXT || code == HYPHEN_CHAR_LIST -> char.copy(text = "-")
            code == '\t'.code -> char.copy(text = " ")
            // Drops the remaining control characters and DEL; line breaks never reach here because
            // they are consumed first.
            code < ' '.code || code == 127 -> null
            else -> char
        }
    }

    /**
     * One assembled line, or null for spaces-only and box-less bands. Leading
     * and trailing whitespace is trimmed, inter-word space runs collapse to a
     * single space, and the boxes exclude every whitespace glyph.
     */
    private fun make(chars: List<PdfChar>, originX: Float, originY: Float): PdfLine? {
        val trimmed = mutableListOf<PdfChar>()
        for (char in chars) {
            if (char.isSpace()) {
                // Leading whitespace is dropped here because nothing precedes it.
                if (trimmed.isNotEmpty() && !trimmed.last().isSpace()) {
                    trimmed.add(char.copy(text = " "))
                }
            } else {
                trimmed.add(char)
            }
        }
        while (trimmed.lastOrNull()?.isSpace() == true) {
            trimmed.removeAt(trimmed.size - 1)
        }
        val glyphs = trimmed.filter { !it.isSpace() }
        if (glyphs.isEmpty()) return null
        // The loosest box covers every glyph; a printable character the font
        // cannot measure contributes nothing to it, and a line of nothing but
        // such characters leaves no band to reconstruct.
        val boxed = glyphs.filter { it.hasBox }
        if (boxed.isEmpty()) return null
        val left = boxed.minOf { it.looseLeft }
        val bottom = boxed.minOf { it.looseBottom }
        val right = boxed.maxOf { it.looseRight }
        val top = boxed.maxOf { it.looseTop }
        // Positions and extents come from the loose boxes of measured glyphs only.
        return PdfLine(
            text = trimmed.joinToString("") { it.text },
            x = left - originX,
            y = bottom - originY,
            w = right - left,
            h = top - bottom,
            size = dominant(glyphs),
            runs = runs(trimmed),
        )
    }

    /**
     * The most frequent size among the measured glyphs, bucketed to
     * hundredths of a point; ties fall to the larger size.
     */
    internal fun dominant(glyphs: List<PdfChar>): Float =
        glyphs
            .filter { it.size > 0f }
            .groupingBy { (it.size * 100f).roundToInt() }
            .eachCount()
            .maxWithOrNull(compareBy({ it.value }, { it.key }))
            ?.key
            ?.let { it.toFloat() / 100f }
            ?: 0f

    /**
     * Maximal same-size character groups, in reading order, size rounded to
     * two decimals — or null when the line is uniform. Sizes are compared in
     * tenth-of-a-point buckets.
     */
    internal fun runs(kept: List<PdfChar>): List<PdfLine.Run>? {
        val sizes =
            kept
                .filter { !it.isSpace() && it.size > 0f }
                .map { (it.size * 10f).roundToInt() }
                .toSet()
        // Buckets are tenths, so 10.02 and 10.04 count as one size.
        if (sizes.size < 2) return null
        val result = mutableListOf<PdfLine.Run>()
        var text = StringBuilder()
        var size = Float.NaN
        for (char in kept) {
            // Whitespace and unmeasured glyphs carry the current size; before the first measured
            // glyph it stays NaN, and they join the first run.
            val next = if (!char.isSpace() && char.size > 0f) char.size else size
            // Whitespace joins the run in progress — no size is measured for
            // it, so it must not open a boundary or a run of its own.
            if (!size.isNaN() && !next.isNaN() && (next * 10f).roundToInt() != (size * 10f).roundToInt()) {
                result.add(PdfLine.Run(text.toString(), (size * 100f).roundToInt() / 100f))
                text = StringBuilder()
            }
            // The size moves only when the bucket changes, so a run keeps its first glyph's size:
            // 10.02 then 10.04 reports 10.02.
            if (size.isNaN() || (next * 10f).roundToInt() != (size * 10f).roundToInt()) size = next
            text.append(char.text) // "\t" already normalized to " " upstream
        }
        if (text.isNotEmpty()) {
            result.add(PdfLine.Run(text.toString(), (size * 100f).roundToInt() / 100f))
        }
        return result
    }

    /** Grapheme-cluster count. */
    internal fun characters(text: String): Int {
        val iterator = java.text.BreakIterator.getCharacterInstance()
        iterator.setText(text)
        var count = 0
        while (iterator.next() != java.text.BreakIterator.DONE) count++
        return count
    }

    /**
     * Text-less detection over already assembled lines: under 200
     * characters overall, or under 40 per surveyed page, means the PDF has
     * no usable text layer. The surveyed page count is pageCount clamped to
     * [maxPages], and never below one.
     */
    fun isTextless(
        pages: List<PdfLinesPage>,
        pageCount: Int,
        maxPages: Int,
    ): Boolean {
        val characters =
            pages.sumOf { page ->
                page.lines.sumOf { characters(it.text) }
            }
        // Integer division: 1000 characters over 30 surveyed pages gives 33, under 40, so
        // textless. A page count of zero surveys one page.
        val surveyedPages = max(1, minOf(pageCount, maxPages))
        return characters < 200 || characters / surveyedPages < 40
    }

    /** The reading-band summary a character is tested against. */
    private class Band(
        val bottom: Float,
        val top: Float,
        val right: Float,
        val size: Float,
    ) {
        constructor(char: PdfChar) : this(
            char.looseBottom,
            char.looseTop,
            char.looseRight,
            char.size,
        )

        fun with(char: PdfChar) =
            Band(
                min(bottom, char.looseBottom),
                max(top, char.looseTop),
                max(right, char.looseRight),
                max(size, char.size),
            )

        // A character leaves the band when it lies wholly above or below it,
        // beyond a slack of 15% of the taller of the two heights.
        fun leftBy(char: PdfChar): Boolean {
            // Heights 10 and 12 give a slack of 1.8.
            val slack = 0.15f * max(char.looseTop - char.looseBottom, top - bottom)
            return char.looseBottom > top + slack || char.looseTop < bottom - slack
        }

        // A break-signalled character continues the band only when they read
        // as one run: a bounded horizontal gap, and at least half of the
        // smaller height shared.
        fun continuedBy(char: PdfChar): Boolean {
            val gap = char.looseLeft - right
            // At least one point, so zero sizes still give a range: at size 10 the gap may run
            // from -2.5 to 15.
            val em = max(size, max(char.size, 1f))
            if (gap < -0.25f * em || gap > 1.5f * em) return false
            val shared = min(top, char.looseTop) - max(bottom, char.looseBottom)
            val smaller = min(top - bottom, char.looseTop - char.looseBottom)
            return shared >= 0.5f * smaller
        }
    }
}

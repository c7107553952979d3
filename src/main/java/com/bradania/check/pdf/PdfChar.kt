package com.bradania.check.pdf

/**
 * One positioned character: the decoded text, its box, its font size and
 * its loose box.
 *
 * [looseLeft]/[looseBottom]/[looseRight]/[looseTop] bound the glyph's loose
 * box and default to the tight box.
 */
internal data class PdfChar(
    val text: String,
    val left: Float,
    val bottom: Float,
    val right: Float,
    val top: Float,
    val size: Float,
    val looseLeft: Float = left,
    val looseBottom: Float = bottom,
    val looseRight: Float = right,
    val looseTop: Float = top,
) {
    /**
     * && binds tighter than ||, so either a non-empty tight box or a non-empty loose box counts.
     */
    val hasBox: Boolean get() = right > left && top > bottom || hasLooseBox
    val hasLooseBox: Boolean get() = looseRight > looseLeft && looseTop > looseBottom

    fun isLineBreak(): Boolean = text == "\r" || text == "\n"

    /** Blank text: tab, spaces or NBSP. */
    fun isSpace(): Boolean = text.isBlank()
}

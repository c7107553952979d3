package com.bradania.check.pdf

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class LineAssemblerTest {
    /** The characters of [text], each 5 points wide on a band from [bottom] to bottom + 10, from [left] on. */
    private fun chars(text: String, left: Float, bottom: Float, size: Float = 10f) =
        text.mapIndexed { i, c -> PdfChar(c.toString(), left + 5f * i, bottom, left + 5f * i + 5f, bottom + 10f, size) }

    @Test
    fun charactersGroupIntoLinesByBandRelativeToTheOrigin() {
        val page = chars("  Hello  world ", 100f, 700f) + chars("Next", 100f, 680f)
        val lines = LineAssembler.lines(page, originX = 50f, originY = 20f)
        assertEquals(listOf("Hello world", "Next"), lines.map { it.text })
        val first = lines[0]
        // The box leaves out the leading and trailing spaces: "Hello" starts at the third character.
        assertEquals(listOf(60f, 680f, 60f, 10f, 10f), listOf(first.x, first.y, first.w, first.h, first.size))
        assertNull(first.runs)
    }

    @Test
    fun aWrapOnTheSameBandJoinsTheLineAndMixedSizesMakeRuns() {
        // A line-break glyph, then text that carries on the band after a gap of more than 1.5
        // points: the wrap becomes one space.
        val page = chars("big", 0f, 0f, size = 12f) + PdfChar("\n", 0f, 0f, 0f, 0f, 0f) + chars("small", 20f, 0f, size = 8f)
        val line = LineAssembler.lines(page).single()
        assertEquals("big small", line.text)
        assertEquals(listOf(PdfLine.Run("big ", 12f), PdfLine.Run("small", 8f)), line.runs)
        // Five characters at size 8 outnumber three at 12.
        assertEquals(8f, line.size)
    }
}

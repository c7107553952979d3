package com.bradania.check.app

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Highlighter, Numbers and Quotes over the shared Tokenizer. */
class TextMatchTest {
    @Test
    fun `wide digits and words fold before matching`() {
        assertEquals(listOf("covid", "19", "rose", "3", "5"), Tokenizer.words("COVID-19 rose ３.５"))
        val m = Numbers.mentions("rose by ３．５％ in ２０２０").first()
        assertEquals(3.5, m.value)
        assertTrue(m.percent)
        assertTrue(Numbers.matches(Numbers.mentions("1.24 million")[0], Numbers.mentions("1,238,000")[0]))
        // A found value on a half rounds up to the claim's decimals.
        assertTrue(Numbers.matches(Numbers.mentions("2.5")[0], Numbers.mentions("2.45")[0]))
        assertTrue(Numbers.mentions("COVID-19 and A320").isEmpty())
    }

    @Test
    fun `the claim's shared words and backed numbers are marked, the missing number too`() {
        val claim = "Parks lowered stress by 18% and anxiety by 6%"
        val marks = Highlighter.claimMarks(claim, "Green parks lowered reported stress by 18 percent.")
        assertEquals(listOf("Parks", "lowered", "stress"), marks.words.map { claim.substring(it) })
        assertEquals(listOf("18%"), marks.numbers.map { claim.substring(it) })
        assertEquals(listOf("6%"), marks.missingNumbers.map { claim.substring(it) })
        // Function words are not terms, so "by" is never marked.
        assertTrue(marks.words.none { claim.substring(it) == "by" })
    }

    @Test
    fun `CJK runs match by two-character pieces`() {
        val passage = "本研究では緑地が抑うつを減らした。"
        val marks = Highlighter.passageMarks(passage, "緑地は抑うつと関係する")
        assertEquals(listOf("緑地", "抑うつ"), marks.words.map { passage.substring(it) })
    }

    @Test
    fun `the quote is the sentence window sharing most terms with the claim`() {
        val paragraph = "We surveyed residents. Gardens built ties. Members met neighbours weekly. Costs were low."
        // Two windows share all three terms; the earlier one wins.
        assertEquals("Gardens built ties. Members met neighbours weekly.", Quotes.shortQuote(paragraph, "members met their neighbours"))
        assertEquals(listOf("A vs. B was tested.", "It held."), Quotes.sentences("A vs. B was tested. It held."))
    }
}

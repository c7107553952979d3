package com.bradania.check.app

import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

/** Texts: languages, English fallback, plurals and the view variant. */
class TextsTest {
    @Test
    fun `languages resolve from tags, and English is the fallback`() {
        assertEquals(AppLanguage.ZH_HANT, AppLanguage.resolve(listOf("xx", "zh-TW", "ja")))
        assertEquals(AppLanguage.PT_BR, AppLanguage.of("pt_PT"))
        assertEquals(AppLanguage.EN, AppLanguage.resolve(listOf("xx-YY")))
        assertEquals(Locale.forLanguageTag("en-GB"), AppLanguage.formattingLocale(AppLanguage.EN, listOf("de", "en-GB")))
        assertTrue(Texts.forLanguages(listOf("ar-EG")).language.rightToLeft)
    }

    @Test
    fun `another language falls back to English, and an unknown key shows itself`() {
        val ja = Texts.of(AppLanguage.JA)
        assertEquals(Texts.EN.t("common.ok"), ja.t("common.ok"))
        assertEquals("no.such.key", ja.t("no.such.key"))
    }

    @Test
    fun `plurals pick the language's category`() {
        val one = Texts.EN.f("free.locked", 1)
        val other = Texts.EN.f("free.locked", 12)
        assertTrue(one.startsWith("1 ") && other.startsWith("12 "))
        assertNotEquals(one.removePrefix("1 "), other.removePrefix("12 "))
        assertEquals(listOf("one", "few", "many", "many"), listOf(21L, 22L, 25L, 11L).map { PluralRules.category(AppLanguage.RU, it) })
        assertEquals("one", PluralRules.category(AppLanguage.FR, 0))
    }

    @Test
    fun `a variant's key is looked up before the plain one`() {
        val desktop = Texts.EN.withVariant("desktop")
        assertEquals(Texts.EN.t("desktop.open.error.bookmark"), desktop.t("android.open.error.bookmark"))
        assertNotEquals(Texts.EN.t("android.open.error.bookmark"), desktop.t("android.open.error.bookmark"))
        // No variant entry: the plain key answers.
        assertEquals(Texts.EN.t("common.ok"), desktop.t("common.ok"))
    }
}

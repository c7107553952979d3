package com.bradania.check.app

/**
 * Which language a manuscript is written in.
 *
 * Detected on-device with a simple classifier:
 *
 *  - a dominant **non-Latin script** decides the language: a manuscript that
 *    is mostly Hangul is Korean;
 *  - the share of **kana** is what separates Japanese from Chinese, which
 *    otherwise share Han;
 *  - text in the Latin alphabet is told apart by counting **function words**,
 *    and English wins unless another language scores higher.
 */
sealed interface ManuscriptLanguage {
    /** English, or anything we cannot tell apart from it. */
    data object English : ManuscriptLanguage

    /** A BCP-47 language code. */
    data class Other(val code: String) : ManuscriptLanguage

    companion object {
        // Scripts whose language the script itself almost names. Latin is
        // absent: it is decided by function words instead.
        private val SCRIPT_LANGUAGE = mapOf(
            "hangul" to "ko",
            "cyrillic" to "ru",
            "arabic" to "ar",
            "hebrew" to "he",
            "greek" to "el",
            "thai" to "th",
            "devanagari" to "hi",
            "bengali" to "bn",
            "tamil" to "ta",
            "telugu" to "te",
            "kannada" to "kn",
            "malayalam" to "ml",
            "gujarati" to "gu",
            "gurmukhi" to "pa",
            "oriya" to "or",
        )

        // Common function words per Latin-script language. English is scored
        // too and the best of the others must beat it.
        private val FUNCTION_WORDS = mapOf(
            "en" to setOf(
                "the", "of", "and", "in", "to", "a", "is", "was", "were", "with",
                "that", "for", "than", "by", "on", "are", "as", "be",
            ),
            "de" to setOf(
                "der", "die", "das", "und", "ist", "von", "mit", "den", "dem",
                "nicht", "ein", "eine", "zu", "auf", "sich", "wurde",
            ),
            "fr" to setOf(
                "le", "la", "les", "et", "des", "est", "une", "un", "du",
                "dans", "que", "pour", "sur", "au", "avec", "sont",
            ),
            "es" to setOf(
                "el", "la", "los", "las", "y", "de", "que", "en", "un",
                "una", "es", "por", "con", "para", "del", "se",
            ),
            "it" to setOf(
                "il", "lo", "la", "gli", "le", "e", "di", "che", "è", "un",
                "una", "per", "con", "del", "della", "sono",
            ),
            "pt" to setOf(
                "o", "os", "as", "e", "de", "que", "em", "um", "uma", "do",
                "da", "para", "com", "não", "são", "foi",
            ),
            "nl" to setOf(
                "de", "het", "een", "en", "van", "is", "dat", "op", "te",
                "met", "voor", "zijn", "niet", "werd", "bij",
            ),
        )

        /** Detect from the text of the claims. */
        fun detect(claims: List<Claim>): ManuscriptLanguage =
            // The sample is bounded by characters, not by number of claims.
            detect(buildString {
                for (c in claims) {
                    append(c.text)
                    append('\n')
                    // Checked after appending, so each claim is kept whole and the sample can run
                    // past 20,000 characters by the claim that crosses it.
                    if (length > 20_000) break
                }
            })

        fun detect(text: String): ManuscriptLanguage {
            val body = text.trim()
            if (body.isEmpty()) return English

            val counts = HashMap<String, Int>()
            var letters = 0
            var i = 0
            while (i < body.length) {
                val cp = body.codePointAt(i)
                // Steps by code point, so a supplementary character such as a rare Han ideograph
                // counts once, not as two surrogates.
                i += Character.charCount(cp)
                // Digits, spaces and punctuation are skipped, so every share below is a share of
                // letters only.
                if (!Character.isLetter(cp)) continue
                letters++
                val script = script(cp)
                counts[script] = (counts[script] ?: 0) + 1
            }
            // Text with no letters, such as digits alone, falls back to English; this also
            // guarantees counts is non-empty for the max below.
            if (letters == 0) return English

            val kana = counts["kana"] ?: 0
            val han = counts["han"] ?: 0
            // Mostly kana and Han: Japanese once kana is more than a twentieth
            // of them, Chinese otherwise.
            if ((kana + han) * 3 > letters) {
                // Example: 300 letters with 120 Han or kana passes (360 > 300); 10 kana give ja
                // (200 > 120), 5 kana give zh-Hans (100 is not > 120).
                return Other(if (kana * 20 > kana + han) "ja" else "zh-Hans")
            }

            val (script, count) = counts.maxByOrNull { it.value }!!
            // The leading script needs a strict majority: 51 Cyrillic of 100 letters gives ru, 50
            // does not. A leading script missing from SCRIPT_LANGUAGE, such as "other", gives
            // "und".
            if (script != "latin" && count * 2 > letters) {
                return Other(SCRIPT_LANGUAGE[script] ?: "und")
            }

            // Latin script: compare function-word counts against English.
            val counted = body.lowercase().split(Regex("[^\\p{L}']+")).filter { it.isNotEmpty() }
            // A word listed for several languages, such as "la" or "de", scores for each of them.
            val scores = FUNCTION_WORDS.mapValues { (_, words) -> counted.count { it in words } }
            val english = scores["en"] ?: 0
            // Ties between the other languages go to the one listed first in FUNCTION_WORDS, since
            // these maps keep insertion order.
            val (language, score) = scores.filterKeys { it != "en" }.maxByOrNull { it.value }!!
            // A tie with English, including all scores at zero, keeps English.
            return if (score > english) Other(language) else English
        }

        /**
         * Scripts not listed here count as "other" and still add to the letter total.
         */
        private fun script(cp: Int): String = when (Character.UnicodeScript.of(cp)) {
            // Hiragana and katakana count together as kana.
            Character.UnicodeScript.HIRAGANA,
            Character.UnicodeScript.KATAKANA -> "kana"
            Character.UnicodeScript.HAN -> "han"
            Character.UnicodeScript.HANGUL -> "hangul"
            Character.UnicodeScript.LATIN -> "latin"
            Character.UnicodeScript.CYRILLIC -> "cyrillic"
            Character.UnicodeScript.ARABIC -> "arabic"
            Character.UnicodeScript.HEBREW -> "hebrew"
            Character.UnicodeScript.GREEK -> "greek"
            Character.UnicodeScript.THAI -> "thai"
            Character.UnicodeScript.DEVANAGARI -> "devanagari"
            Character.UnicodeScript.BENGALI -> "bengali"
            Character.UnicodeScript.TAMIL -> "tamil"
            Character.UnicodeScript.TELUGU -> "telugu"
            Character.UnicodeScript.KANNADA -> "kannada"
            Character.UnicodeScript.MALAYALAM -> "malayalam"
            Character.UnicodeScript.GUJARATI -> "gujarati"
            Character.UnicodeScript.GURMUKHI -> "gurmukhi"
            Character.UnicodeScript.ORIYA -> "oriya"
            else -> "other"
        }
    }
}

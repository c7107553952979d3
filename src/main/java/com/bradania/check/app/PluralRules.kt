package com.bradania.check.app

import kotlin.math.abs

/**
 * Cardinal plural categories (`"zero"`, `"one"`, `"two"`, `"few"`, `"many"`, `"other"`) for a count,
 * chosen per app language.
 */
object PluralRules {

    fun category(language: AppLanguage, n: Long): String {
        // The sign is dropped, so -3 gets the same category as 3.
        val i = abs(n)
        val mod10 = i % 10
        val mod100 = i % 100

        return when (language) {
            // No plural distinction → everything is «other».
            AppLanguage.JA, AppLanguage.KO, AppLanguage.ZH_HANS, AppLanguage.ZH_HANT,
            AppLanguage.TH, AppLanguage.VI, AppLanguage.ID, AppLanguage.MS -> "other"

            // Ending in 1 (but not 11) is «one»; ending in 2-4 (but not 12-14) is «few»; the rest is «many».
            AppLanguage.RU, AppLanguage.UK ->
                if (mod10 == 1L && mod100 != 11L) "one"
                else if (mod10 in 2..4 && mod100 !in 12..14) "few"
                else "many"

            // Unlike RU/UK, only exactly 1 is «one»: 21 and 31 fall to «many», while 22 is «few».
            AppLanguage.PL ->
                if (i == 1L) "one"
                else if (mod10 in 2..4 && mod100 !in 12..14) "few"
                else "many"

            // Only the exact counts 2-4 are «few»; 22 and 102 are «other».
            AppLanguage.CS, AppLanguage.SK ->
                if (i == 1L) "one"
                else if (i in 2..4) "few"
                else "other"

            // Same shape as RU/UK, but the remainder is «other».
            AppLanguage.HR ->
                if (mod10 == 1L && mod100 != 11L) "one"
                else if (mod10 in 2..4 && mod100 !in 12..14) "few"
                else "other"

            // Keyed on the last two digits, so 101 is «one», 102 is «two» and 11 is «other».
            AppLanguage.SL ->
                if (mod100 == 1L) "one"
                else if (mod100 == 2L) "two"
                else if (mod100 == 3L || mod100 == 4L) "few"
                else "other"

            // 0 and counts ending in 02-19 are «few» (e.g. 119); 101 and 120 are «other».
            AppLanguage.RO ->
                if (i == 1L) "one"
                else if (i == 0L || mod100 in 2..19) "few"
                else "other"

            // Only exactly 1 and 2 differ; 0 and 20 are «other».
            AppLanguage.HE ->
                when (i) {
                    1L -> "one"
                    2L -> "two"
                    else -> "other"
                }

            // 0, 1 and 2 match exactly first; then 103 is «few», 111 is «many», and 100 and 102
            // are «other».
            AppLanguage.AR ->
                when (i) {
                    0L -> "zero"
                    1L -> "one"
                    2L -> "two"
                    else -> if (mod100 in 3..10) "few"
                    else if (mod100 in 11..99) "many"
                    else "other"
                }

            // 0 and 1 are both «one».
            AppLanguage.FR, AppLanguage.PT_BR, AppLanguage.HI,
            AppLanguage.BN, AppLanguage.GU, AppLanguage.KN, AppLanguage.PA -> if (i == 0L || i == 1L) "one" else "other"

            // Everything else: 1 → «one», the rest → «other».
            else -> if (i == 1L) "one" else "other"
        }
    }
}

/*
 * Sorts AppLanguage values by endonym through compareValues, following the endonyms' natural
 * ordering.
 */
package com.bradania.check.ui

import com.bradania.check.app.AppLanguage

/** Orders languages by their endonym. */
internal class LanguageEndonymComparator : Comparator<AppLanguage> {
    override fun compare(a: AppLanguage, b: AppLanguage): Int =
        compareValues(a.endonym, b.endonym)
}

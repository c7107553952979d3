package com.bradania.check.app

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/** US dollar amounts as texts show them. */
object OwnKeyMoney {
    /** [usd] in [locale]'s currency format; an amount above zero but below a cent gives [underCent]. */
    fun text(usd: Double, locale: Locale, underCent: String): String {
        if (usd > 0.0 && usd < 0.01) return underCent
        val format = NumberFormat.getCurrencyInstance(locale)
        format.currency = Currency.getInstance("USD")
        return format.format(usd)
    }
}

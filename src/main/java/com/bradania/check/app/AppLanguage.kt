package com.bradania.check.app

import java.util.Locale

/**
 * The languages the app's texts can be shown in. [id] names the `texts/<id>.json` catalogue,
 * [endonym] is the language's name in itself, and [rightToLeft] lays the screens out mirrored.
 */
enum class AppLanguage(val id: String, val endonym: String, val rightToLeft: Boolean = false) {
    EN("en", "English"),
    DE("de", "Deutsch"),
    ES("es", "Español"),
    FR("fr", "Français"),
    IT("it", "Italiano"),
    NL("nl", "Nederlands"),
    SV("sv", "Svenska"),
    PT_BR("pt-BR", "Português (Brasil)"),
    PL("pl", "Polski"),
    CS("cs", "Čeština"),
    SK("sk", "Slovenčina"),
    HR("hr", "Hrvatski"),
    SL("sl", "Slovenščina"),
    RO("ro", "Română"),
    EL("el", "Ελληνικά"),
    TR("tr", "Türkçe"),
    RU("ru", "Русский"),
    UK("uk", "Українська"),
    HE("he", "עברית", rightToLeft = true),
    AR("ar", "العربية", rightToLeft = true),
    HI("hi", "हिन्दी"),
    MR("mr", "मराठी"),
    BN("bn", "বাংলা"),
    GU("gu", "ગુજરાતી"),
    PA("pa", "ਪੰਜਾਬੀ"),
    KN("kn", "ಕನ್ನಡ"),
    TA("ta", "தமிழ்"),
    TE("te", "తెలుగు"),
    ML("ml", "മലയാളം"),
    TH("th", "ไทย"),
    VI("vi", "Tiếng Việt"),
    ID("id", "Bahasa Indonesia"),
    MS("ms", "Bahasa Melayu"),
    JA("ja", "日本語"),
    KO("ko", "한국어"),
    ZH_HANS("zh-Hans", "简体中文"),
    ZH_HANT("zh-Hant", "繁體中文");

    companion object {
        /**
         * The language a BCP-47 tag (or a POSIX-style `de_DE`) names, or null when the app has none
         * for it. Chinese goes by script, then by region: Taiwan, Hong Kong and Macau write
         * Traditional. Every Portuguese tag takes Brazilian Portuguese, the only one there is.
         */
        fun of(tag: String): AppLanguage? {
            val locale = Locale.forLanguageTag(tag.trim().replace('_', '-'))
            val language = locale.language.lowercase()
            if (language.isEmpty()) return null
            return when (language) {
                "zh" -> when {
                    locale.script.equals("Hant", true) -> ZH_HANT
                    locale.script.equals("Hans", true) -> ZH_HANS
                    locale.country.uppercase() in setOf("TW", "HK", "MO") -> ZH_HANT
                    else -> ZH_HANS
                }
                "pt" -> PT_BR
                else -> entries.firstOrNull { it.id == language }
            }
        }

        /** The first of [tags] the app has a language for; English when none fits. */
        fun resolve(tags: List<String>): AppLanguage = tags.firstNotNullOfOrNull { of(it) } ?: EN

        /**
         * The locale numbers and dates are formatted in: the first of [tags] that names [language]
         * itself, so its region is kept (`en-GB`), else the language's own tag.
         */
        fun formattingLocale(language: AppLanguage, tags: List<String>): Locale =
            tags.firstOrNull { of(it) == language }
                ?.let { Locale.forLanguageTag(it.trim().replace('_', '-')) }
                ?: Locale.forLanguageTag(language.id)
    }
}

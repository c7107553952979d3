package com.bradania.check.app

import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Loader and formatter for the app's text catalogues, read from the
 * `texts/<lang>.json` resources. Each file holds a `strings` object and a
 * `plurals` object of CLDR category forms.
 *
 * Every language except English falls back to the English catalogue. Lookup is
 * namespaced: a view may name a variant, whose prefixed key is checked before
 * the plain key.
 */
class Texts private constructor(
    val language: AppLanguage,
    val locale: Locale,
    private val table: Table,
    /** View variant prefixed to keys in [t]; null for plain lookups. */
    val variant: String? = null,
) {
    /** One language's strings and plurals, with the English table as fallback
     *  (null for English itself). */
    class Table(
        val strings: Map<String, String>,
        val plurals: Map<String, Map<String, String>>,
        val fallback: Table?,
    )

    /**
     * Resolves [key]: the variant-namespaced entry first, then the plain key,
     * then the same two in the fallback table, then a plural's "other" form. An
     * unknown key returns the key itself so a typo is visibly wrong rather than
     * blank.
     */
    fun t(key: String): String {
        /**
         * With variant "compact", key "android.title" is looked up first as "compact.title".
         */
        val scoped = variant?.let { "$it.${key.removePrefix("android.")}" }
        return scoped?.let { table.strings[it] }
            ?: table.strings[key]
            ?: scoped?.let { table.fallback?.strings?.get(it) }
            ?: table.fallback?.strings?.get(key)
            ?: pluralFallback(key)
            ?: key
    }

    /** A copy of these texts scoped to [variant]. Cheap — the table is shared. */
    fun withVariant(variant: String?): Texts =
        if (variant == this.variant) this else Texts(language, locale, table, variant)

    /** Resolves a plural key by CLDR category, then substitutes [args] into
     *  `{1}`, `{2}`, … Integers are written without grouping separators. */
    fun f(key: String, vararg args: Any): String {
        val forms = table.plurals[key] ?: table.fallback?.plurals?.get(key)
        val count = args.firstOrNull() as? Number
        // Plural forms apply only when the first argument is a number and this catalogue has no
        // plain string under the same key. A plain string here overrides the plural forms.
        val pattern = if (forms != null && count != null && key !in table.strings)
            // A fractional count is truncated before picking the category, so 1.5 is treated as 1.
            // A missing category falls back to "other", then to t(key).
            forms[PluralRules.category(language, count.toLong())]
                ?: forms["other"] ?: t(key)
        else t(key)
        return fill(pattern, args)
    }

    /** Joins already-resolved [parts] into one readable sentence. Japanese
     *  full-width stops are self-terminating, so they take no joining space. */
    fun sentences(vararg parts: String): String =
        parts.filter { it.isNotEmpty() }.fold("") { acc, part ->
            when {
                acc.isEmpty() -> part
                // With a full-width stop, "完了。" and "次" join as "完了。次". Otherwise "Done." and
                // "Next" join as "Done. Next".
                acc.last() in FULL_WIDTH_STOPS -> acc + part
                else -> "$acc $part"
            }
        }

    /** Whether this catalogue itself (not its fallback) defines [key]. */
    fun hasOwn(key: String): Boolean = key in table.strings || key in table.plurals

    /** Every key of the English catalogue: the fallback table, or this table
     *  when it has none. */
    val keys: Set<String>
        get() {
            // English is the root catalogue, so the key set stays the same for every language.
            val root = table.fallback ?: table
            return root.strings.keys + root.plurals.keys
        }

    private fun pluralFallback(key: String): String? =
        (table.plurals[key] ?: table.fallback?.plurals?.get(key))?.get("other")

    private fun fill(pattern: String, args: Array<out Any>): String {
        var result = pattern
        args.forEachIndexed { index, value ->
            result = result.replace("{${index + 1}}", format(value))
        }
        return result
    }

    private fun format(value: Any): String =
        if (value is Int || value is Long)
            NumberFormat.getIntegerInstance(locale)
                .apply { isGroupingUsed = false }
                .format((value as Number).toLong())
        else value.toString()

    companion object {
        private val tables = ConcurrentHashMap<AppLanguage, Table>()
        const val FOLDER = "texts"
        private const val FULL_WIDTH_STOPS = "。！？．"

        /** Builds the texts for [language]; every language but English falls
         *  back to English. */
        fun of(
            language: AppLanguage,
            locale: Locale = AppLanguage.formattingLocale(language, emptyList()),
        ): Texts = Texts(language, locale, table(language))

        /** Resolves the language from a BCP-47 list and builds the catalogue. */
        fun forLanguages(languages: List<String>): Texts {
            val language = AppLanguage.resolve(languages)
            return of(language, AppLanguage.formattingLocale(language, languages))
        }

        /** The English catalogue. */
        val EN: Texts by lazy { of(AppLanguage.EN) }
        val JA: Texts by lazy { of(AppLanguage.JA) }

        // The English table is built by a nested call inside getOrPut. Kotlin's getOrPut on a
        // ConcurrentMap takes no lock, so under contention a table may be built twice and the
        // first one stored wins.
        private fun table(language: AppLanguage): Table = tables.getOrPut(language) {
            val fallback = if (language == AppLanguage.EN) null else table(AppLanguage.EN)
            // A missing resource or unparsable JSON gives an empty table, so lookups fall through
            // to English and then to the key itself.
            val root = read("$FOLDER/${language.id}.json")
                ?.let { runCatching { coreJson.parseToJsonElement(it).jsonObject }.getOrNull() }
            // Non-string values under "strings" are dropped.
            val strings = ((root?.get("strings") as? JsonObject).orEmpty())
                .mapNotNull { (k, v) -> (v as? JsonPrimitive)?.takeIf { it.isString }?.let { k to it.content } }
                .toMap()
            val plurals = ((root?.get("plurals") as? JsonObject).orEmpty())
                .mapNotNull { (k, v) ->
                    val forms = (v as? JsonObject)?.mapNotNull { (cat, form) ->
                        (form as? JsonPrimitive)?.let { cat to it.content }
                    }?.toMap()
                    if (forms != null) k to forms else null
                }
                .toMap()
            Table(strings, plurals, fallback)
        }

        private fun read(path: String): String? {
            // The class loader may be null when the class comes from the bootstrap loader.
            val loader = Texts::class.java.classLoader ?: ClassLoader.getSystemClassLoader()
            return loader.getResourceAsStream(path)?.use { it.readBytes().decodeToString() }
        }
    }
}

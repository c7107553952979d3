package com.bradania.check.app

/**
 * An AI provider the user can bring an own key for: where its API sits ([baseUrl], spoken in
 * [dialect]), the models it offers, what its keys look like and where the user makes one.
 */
data class OwnKeyProvider(
    val id: String,
    /** The provider's name as texts show it. */
    val name: String,
    val models: List<OwnKeyModel>,
    val defaultModel: OwnKeyModel,
    /** Wire dialect, as the mainland config names it: `"anthropic"` or `"openai"`. */
    val dialect: String,
    val baseUrl: String,
    /** What a key of this provider starts with. */
    val keyPrefixes: List<String>,
    /** The page where the user makes a key. */
    val keyPage: String,
    /** The shape of a key, shown beside the key field. */
    val keyDisplay: String,
) {
    /** The model with [id], or null when this provider has none. */
    fun model(id: String?): OwnKeyModel? = models.firstOrNull { it.id == id }

    /** Whether [key] has this provider's key shape. Surrounding spaces do not count. */
    fun accepts(key: String): Boolean = keyPrefixes.any { key.trim().startsWith(it) }
}

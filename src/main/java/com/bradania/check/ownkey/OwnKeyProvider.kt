package com.bradania.check.ownkey

/**
 * A provider an own key can be used with: its API at [baseUrl], spoken in [dialect], and the
 * models it offers.
 */
data class OwnKeyProvider(
    val id: String,
    val baseUrl: String,
    val dialect: Dialect,
    val models: List<OwnKeyModel>,
    val defaultModel: OwnKeyModel,
) {
    /** Request format; [wire] is the name the mainland config uses. */
    enum class Dialect(val wire: String) {
        ANTHROPIC("anthropic"),
    }

    /** The model with [id], or null when this provider has none. */
    fun model(id: String?): OwnKeyModel? = models.firstOrNull { it.id == id }

    /** Builds the requests for this provider's API. */
    fun endpoint(): OwnKeyEndpoint = when (dialect) {
        Dialect.ANTHROPIC -> AnthropicEndpoint(baseUrl)
    }
}

/*
 * Keeps own-key choices in Prefs and each provider's key in SecretStore under its id. Reads fall
 * back to defaults when a stored value is missing or unrecognised. Saving a key resets its status
 * and turns the flag on; switching off or deleting a key clears consent, and use counts as enabled
 * only while the current provider has a key.
 */
package com.bradania.check.app

class OwnKeySettings(private val prefs: Prefs, private val secrets: SecretStore) {

    /**
     * Model, consent and status keys carry the provider id, so each provider keeps its own values.
     */
    object Key {
        const val ENABLED = "check.ownKey.enabled"
        const val PROVIDER = "check.ownKey.provider"
        const val LIMIT = "check.ownKey.limitUSD"
        fun model(provider: String) = "check.ownKey.model.$provider"
        fun consent(provider: String) = "check.ownKey.consent.$provider"
        fun status(provider: String) = "check.ownKey.status.$provider"
    }

    enum class KeyStatus(val id: String) {
        UNKNOWN("unknown"), WORKS("works"), INVALID("invalid"),
    }

    /**
     * Unknown or unset ids fall back to the first listed provider.
     */
    val provider: OwnKeyProvider
        get() = OwnKeyProviders.provider(prefs.string(Key.PROVIDER)) ?: OwnKeyProviders.ALL.first()

    fun setProvider(p: OwnKeyProvider) = prefs.putString(Key.PROVIDER, p.id)

    fun model(provider: OwnKeyProvider): OwnKeyModel =
        provider.model(prefs.string(Key.model(provider.id))) ?: provider.defaultModel

    fun setModel(model: OwnKeyModel, provider: OwnKeyProvider) =
        prefs.putString(Key.model(provider.id), model.id)

    val isEnabled: Boolean
        get() = prefs.bool(Key.ENABLED, false) && hasKey(provider)

    fun setEnabled(on: Boolean) {
        prefs.putBool(Key.ENABLED, on)
        if (!on) revokeConsent(provider)
    }

    /**
     * Only values in LIMITS are accepted: a stored 3.0, or unparsable text, yields 5.0.
     */
    val limitUSD: Double get() {
        val raw = prefs.string(Key.LIMIT)?.toDoubleOrNull()
        return if (raw != null && raw in LIMITS) raw else DEFAULT_LIMIT
    }

    fun setLimit(usd: Double) = prefs.putString(Key.LIMIT, usd.toString())

    fun key(provider: OwnKeyProvider): String? = secrets.string(provider.id)
    fun hasKey(provider: OwnKeyProvider): Boolean = key(provider) != null

    /**
     * Whitespace-only input is ignored, leaving any stored key and status untouched.
     */
    fun saveKey(key: String, provider: OwnKeyProvider) {
        val cleaned = key.trim()
        if (cleaned.isEmpty()) return
        secrets.write(provider.id, cleaned)
        setStatus(KeyStatus.UNKNOWN, provider)
        prefs.putBool(Key.ENABLED, true)
    }

    fun deleteKey(provider: OwnKeyProvider) {
        secrets.delete(provider.id)
        setStatus(KeyStatus.UNKNOWN, provider)
        // Only the current provider's key switches own-key use off, which also clears its consent.
        if (provider.id == this.provider.id) setEnabled(false)
        // Runs for every provider; for the current one setEnabled has already cleared it.
        revokeConsent(provider)
    }

    /**
     * Any stored id not matching an entry reads as UNKNOWN.
     */
    fun status(provider: OwnKeyProvider): KeyStatus =
        KeyStatus.entries.firstOrNull { it.id == prefs.string(Key.status(provider.id)) }
            ?: KeyStatus.UNKNOWN

    fun setStatus(status: KeyStatus, provider: OwnKeyProvider) =
        prefs.putString(Key.status(provider.id), status.id)

    /**
     * A missing or non-numeric value counts as 0, so consent from a lower version no longer holds.
     */
    fun hasConsent(provider: OwnKeyProvider): Boolean =
        (prefs.string(Key.consent(provider.id))?.toIntOrNull() ?: 0) >= CONSENT_VERSION

    fun recordConsent(provider: OwnKeyProvider) =
        prefs.putString(Key.consent(provider.id), CONSENT_VERSION.toString())

    fun revokeConsent(provider: OwnKeyProvider) =
        prefs.putString(Key.consent(provider.id), null)

    companion object {
        const val CONSENT_VERSION = 1
        val LIMITS: List<Double> = listOf(1.0, 2.0, 5.0, 10.0, 20.0)
        const val DEFAULT_LIMIT = 5.0
    }
}

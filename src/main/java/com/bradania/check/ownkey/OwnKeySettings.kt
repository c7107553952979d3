package com.bradania.check.ownkey

/**
 * Settings for the user's own key, behind the preferences interface.
 * The key itself goes to the SecretStore, never to preferences.
 */
class OwnKeySettings(
    private val preferences: OwnKeyPreferences,
    private val secrets: SecretStore,
) {
    /** The chosen provider, or the first known one. */
    val provider: OwnKeyProvider
        get() =
            OwnKeyProviders.provider(preferences.string(Key.PROVIDER))
                ?: OwnKeyProviders.all[0]

    /**
     * Only the id is stored; an id no longer known reads back as the first provider.
     */
    fun setProvider(provider: OwnKeyProvider) = preferences.put(Key.PROVIDER, provider.id)

    /** The stored model for the provider, or its default. */
    fun model(provider: OwnKeyProvider): OwnKeyModel =
        provider.model(preferences.string(Key.model(provider.id))) ?: provider.defaultModel

    fun setModel(model: OwnKeyModel, provider: OwnKeyProvider) = preferences.put(Key.model(provider.id), model.id)

    /**
     * On only when switched on and a key is stored. Switching off also
     * revokes consent for the current provider.
     */
    var isEnabled: Boolean
        get() = preferences.boolean(Key.ENABLED) && hasKey(provider)
        set(value) {
            // The getter also needs a stored key, so setting true without one still reads false.
            preferences.put(Key.ENABLED, value)
            if (!value) revokeConsent(provider)
        }

    /** The spend line in US dollars; a value not in LIMITS falls back to DEFAULT_LIMIT. */
    val limitUsd: Double
        get() = preferences.double(Key.LIMIT)?.takeIf { it in LIMITS } ?: DEFAULT_LIMIT

    /**
     * Any value is stored, but one outside LIMITS reads back as DEFAULT_LIMIT, e.g. 3.0 reads as
     * 5.0.
     */
    fun setLimit(usd: Double) = preferences.put(Key.LIMIT, usd)

    /** Reads the secure store; null when there is no key or only an empty one. */
    fun key(provider: OwnKeyProvider): OwnKeySecret? = secrets.read(provider.id)?.let(::OwnKeySecret)?.takeUnless { it.isEmpty }

    fun hasKey(provider: OwnKeyProvider): Boolean = key(provider) != null

    fun saveKey(key: String, provider: OwnKeyProvider) {
        val trimmed = key.trim()
        // Blank input is ignored and leaves the stored key, status and enabled flag untouched.
        if (trimmed.isEmpty()) return
        secrets.write(provider.id, trimmed)
        // A new key is untested.
        setStatus(KeyStatus.UNKNOWN, provider)
        preferences.put(Key.ENABLED, true)
    }

    fun deleteKey(provider: OwnKeyProvider) {
        secrets.delete(provider.id)
        setStatus(KeyStatus.UNKNOWN, provider)
        // Only the current provider's key switches own-key use off.
        if (provider.id == this.provider.id) isEnabled = false
        revokeConsent(provider)
    }

    enum class KeyStatus(val wire: String) {
        UNKNOWN("unknown"), WORKS("works"), INVALID("invalid")
    }

    /**
     * An absent or unrecognised stored status reads as UNKNOWN.
     */
    fun status(provider: OwnKeyProvider): KeyStatus = KeyStatus.entries.firstOrNull { it.wire == preferences.string(Key.status(provider.id)) } ?: KeyStatus.UNKNOWN

    fun setStatus(status: KeyStatus, provider: OwnKeyProvider) = preferences.put(Key.status(provider.id), status.wire)

    /**
     * Stored versions below CONSENT_VERSION count as no consent, so raising the constant asks
     * every provider again.
     */
    fun hasConsent(provider: OwnKeyProvider): Boolean = preferences.int(Key.consent(provider.id)) >= CONSENT_VERSION

    fun recordConsent(provider: OwnKeyProvider) = preferences.put(Key.consent(provider.id), CONSENT_VERSION)

    fun revokeConsent(provider: OwnKeyProvider) = preferences.remove(Key.consent(provider.id))

    object Key {
        const val ENABLED = "check.ownKey.enabled"
        const val PROVIDER = "check.ownKey.provider"
        fun model(provider: String) = "check.ownKey.model.$provider"
        fun consent(provider: String) = "check.ownKey.consent.$provider"
        fun status(provider: String) = "check.ownKey.status.$provider"
        const val LIMIT = "check.ownKey.limitUSD"
        // Includes the per-provider model, consent and status keys of every known provider.
        val all get() = listOf(ENABLED, PROVIDER, LIMIT) + OwnKeyProviders.all.flatMap { listOf(model(it.id), consent(it.id), status(it.id)) }
    }

    companion object {
        val LIMITS = listOf(1.0, 2.0, 5.0, 10.0, 20.0)

        /** Stored when consent is recorded. */
        const val CONSENT_VERSION = 1

        const val DEFAULT_LIMIT = 5.0
    }
}

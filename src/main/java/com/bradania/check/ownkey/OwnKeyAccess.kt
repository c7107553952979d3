package com.bradania.check.ownkey

/**
 * Decides whether the user's own key can be used, and if not, why. `Off`
 * means the feature is not switched on or no key is stored.
 */
object OwnKeyAccess {
    /** Resolves the configured provider, model and key; [mainland],
     *  [mainlandConfig] and [offered] are passed to the mainland gate. */
    fun resolve(
        settings: OwnKeySettings,
        mainland: Boolean,
        mainlandConfig: MainlandKeyConfig?,
        online: Boolean?,
        offered: Boolean = false,
        hasDialect: (providerId: String, modelId: String) -> Boolean =
            { providerId, _ ->
                providerId == OwnKeyProviders.anthropic.id
            },
    ): Resolution {
        // The checks run in a fixed order, and the first one that fails names the reason. The
        // mainland gate wins over a bad dialect, which wins over a stored INVALID status, which
        // wins over offline.
        val provider = settings.provider
        if (!settings.isEnabled) return Resolution.Off
        // No stored key for the chosen provider gives Off, not Unusable, so no reason is reported.
        val secret = settings.key(provider) ?: return Resolution.Off
        val model = settings.model(provider)
        if (!MainlandKeyGate.permits(provider, model.id, mainland, mainlandConfig, offered)) {
            return Resolution.Unusable(OwnKeyNotUsed.MAINLAND)
        }
        // A key for a provider whose request format is not supported is unusable.
        if (!hasDialect(provider.id, model.id)) return Resolution.Unusable(OwnKeyNotUsed.INVALID_KEY)
        if (settings.status(provider) == OwnKeySettings.KeyStatus.INVALID) {
            return Resolution.Unusable(OwnKeyNotUsed.INVALID_KEY)
        }
        // Offline never un-sets the key, it only skips this use.
        if (online == false) return Resolution.Unusable(OwnKeyNotUsed.OFFLINE)
        return Resolution.Usable(Use(provider, model, secret))
    }

    /** Everything needed to build a request, resolved in one place. */
    data class Use(
        val provider: OwnKeyProvider,
        val model: OwnKeyModel,
        val secret: OwnKeySecret,
    )

    /**
     * Sealed, so a `when` over a Resolution must handle Off, Usable and Unusable.
     */
    sealed interface Resolution {
        /** Not configured / not on. */
        data object Off : Resolution

        data class Usable(val use: Use) : Resolution

        data class Unusable(val why: OwnKeyNotUsed) : Resolution
    }
}

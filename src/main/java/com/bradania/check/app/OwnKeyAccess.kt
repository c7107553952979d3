package com.bradania.check.app

/**
 * Decides whether the user's own key is used for a run, and if not, why. `Off` means the feature
 * is not switched on or no key is stored.
 */
object OwnKeyAccess {
    /**
     * The checks run in a fixed order and the first that fails names the reason: the mainland
     * gate, then a key marked invalid, then offline.
     */
    fun resolve(
        settings: OwnKeySettings,
        mainland: Boolean,
        mainlandConfig: MainlandKeyConfig?,
        online: Boolean?,
    ): Resolution {
        if (!settings.isEnabled) return Resolution.Off
        val provider = settings.provider
        val key = settings.key(provider) ?: return Resolution.Off
        val model = settings.model(provider)
        if (!MainlandKeyGate.permits(provider, model.id, mainland, mainlandConfig)) {
            return Resolution.Unusable(JudgingPlan.KeyNotUsed.MAINLAND)
        }
        if (settings.status(provider) == OwnKeySettings.KeyStatus.INVALID) {
            return Resolution.Unusable(JudgingPlan.KeyNotUsed.INVALID_KEY)
        }
        // Offline never un-sets the key, it only skips this use.
        if (online == false) return Resolution.Unusable(JudgingPlan.KeyNotUsed.OFFLINE)
        return Resolution.Usable(Use(provider, model, key))
    }

    /** Everything a run needs to judge with the key. */
    data class Use(
        val provider: OwnKeyProvider,
        val model: OwnKeyModel,
        val secret: String,
    ) {
        val engine: JudgeEngine.OwnKey get() = JudgeEngine.OwnKey(provider.id, model.id)
    }

    sealed interface Resolution {
        data object Off : Resolution
        data class Usable(val use: Use) : Resolution
        data class Unusable(val why: JudgingPlan.KeyNotUsed) : Resolution
    }
}

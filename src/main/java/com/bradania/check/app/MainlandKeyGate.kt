package com.bradania.check.app

/**
 * Gate policy for the Mainland China own-key rail. Outside Mainland China
 * the gate is an identity: every provider and model passes. Inside it, a
 * provider passes only when this build offers the rail and an active
 * allowlist config names it.
 */
object MainlandKeyGate {

    /**
     * Whether this build offers the rail at all. Defaults of [permits] and
     * [isOffered] use it, so on a build that does not offer the rail both
     * answer false for Mainland installations.
     */
    const val OFFERED_ON_THIS_PLATFORM = false

    /** Whether the rail applies to this installation (region known: CN). */
    fun isMainland(
        region: String?,
        storeSaysMainland: Boolean = false,
        override: Boolean = false,
    ): Boolean = override || storeSaysMainland || region?.uppercase() == "CN"

    /**
     * Returns the active config, or null.
     * Fail-safe: absent / disabled / empty / timestamp in the future
     * / older than max_age_days all collapse to null — a broken or
     * fabricated config can never widen the rail, it can only narrow it.
     */
    fun config(
        config: MainlandKeyConfig?,
        receivedAtMillis: Long?,
        nowMillis: Long = System.currentTimeMillis(),
    ): MainlandKeyConfig? {
        if (config == null || !config.enabled || config.models.isEmpty()) return null
        // A missing receipt time, or one later than now, is treated as fabricated and collapses to
        // null rather than counting as fresh.
        if (receivedAtMillis == null || nowMillis < receivedAtMillis) return null
        val maxAgeMillis = config.maxAgeDays * MILLIS_PER_DAY
        // The bound is inclusive: with maxAgeDays 7, a config received exactly 604,800,000 ms ago
        // still passes, one millisecond later it does not.
        return if (nowMillis - receivedAtMillis <= maxAgeMillis) config else null
    }

    /**
     * Whether a provider/model pair may be used. Off the Mainland rail this is
     * always true. On it, the pair passes only when the rail is offered and the
     * config lists the provider's `dialect|baseUrl` exactly (trailing slash
     * insignificant) with `model` among its models.
     */
    fun permits(
        provider: OwnKeyProvider,
        model: String,
        mainland: Boolean,
        config: MainlandKeyConfig?,
        offered: Boolean = OFFERED_ON_THIS_PLATFORM,
    ): Boolean {
        if (!mainland) return true
        if (!offered || config == null) return false
        return config.models.any { entry ->
            entry.dialect == provider.dialect &&
                entry.baseUrl.trimEnd('/') == provider.baseUrl.trimEnd('/') &&
                model in entry.models
        }
    }

    /**
     * Whether any rail entry should be shown: exactly `any { permits(...) }`
     * over every known provider and model, so the menu cannot offer what
     * [permits] would refuse. Off the rail it is a flat `true`; when the rail
     * is not offered or no config is active, a flat `false`.
     */
    fun isOffered(
        mainland: Boolean,
        config: MainlandKeyConfig?,
        offered: Boolean = OFFERED_ON_THIS_PLATFORM,
    ): Boolean {
        if (!mainland) return true
        if (!offered || config == null) return false
        // Delegating to permits keeps the menu and the gate from disagreeing about any pair.
        return OwnKeyProviders.ALL.any { provider ->
            provider.models.any { model -> permits(provider, model.id, mainland, config, offered) }
        }
    }

    /**
     * The Long literal keeps the product, 86,400,000, and the age multiplication in Long.
     */
    private const val MILLIS_PER_DAY = 24L * 60 * 60 * 1000
}

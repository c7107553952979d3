package com.bradania.check.ownkey

/**
 * Mainland gate.
 *
 * TWO decisions, deliberately not conflated:
 *   1. **Platform capability** ([OFFERED_ON_THIS_PLATFORM]): a constant, `false` on this platform.
 *   2. **One pure ALLOW rule** ([permits]). A credential may be used on the mainland only if the
 *      model is listed in the config under the provider's own dialect and base URL.
 *
 * BOTH decisions must agree. Pure + stateless: config, region, offered flag and the config-received
 * time are supplied by the caller.
 */
object MainlandKeyGate {
    /** Whether the domestic-gateway capability exists on this platform. Always `false` here. */
    const val OFFERED_ON_THIS_PLATFORM: Boolean = false

    /**
     * The effective config: the server config only if it is enabled, has models, and is not aged out,
     * else null. [nowMillis] defaults to the current time but is injectable for tests.
     */
    fun config(
        config: MainlandKeyConfig?,
        receivedAtMillis: Long?,
        nowMillis: Long = System.currentTimeMillis(),
    ): MainlandKeyConfig? {
        // A missing receipt time counts as aged out.
        if (config == null || !config.enabled || config.models.isEmpty() || receivedAtMillis == null) {
            return null
        }
        // A receipt time in the future fails closed.
        if (nowMillis < receivedAtMillis) return null
        // Upper bound on the age, inclusive on the boundary.
        if (nowMillis - receivedAtMillis > config.maxAgeDays * MILLIS_PER_DAY) return null
        return config
    }

    /**
     * Whether [model] of [provider] may be used. Outside the mainland everything is allowed; on the
     * mainland it requires [offered], a config, and a matching config entry.
     */
    fun permits(
        provider: OwnKeyProvider,
        model: String,
        mainland: Boolean,
        config: MainlandKeyConfig?,
        offered: Boolean = OFFERED_ON_THIS_PLATFORM,
    ): Boolean {
        if (!mainland) return true
        // Fails closed: with the default offered flag nothing is permitted on the mainland.
        if (!offered || config == null) return false
        // Dialect, base URL and model must all match within the same entry; a model listed under
        // another gateway does not count.
        return config.models.any { family ->
            family.dialect == provider.dialect.wire &&
                family.baseUrl == provider.baseUrl &&
                model in family.models
        }
    }

    /** Whether any known provider model is permitted. Outside the mainland this is always true. */
    fun isOffered(
        mainland: Boolean,
        config: MainlandKeyConfig?,
        offered: Boolean = OFFERED_ON_THIS_PLATFORM,
    ): Boolean {
        // Mirrors permits so both answers agree for the same inputs.
        if (!mainland) return true
        if (!offered || config == null) return false
        return OwnKeyProviders.all.any { provider ->
            provider.models.any { model ->
                permits(provider, model.id, mainland = true, config = config, offered = offered)
            }
        }
    }

    /**
     * Long arithmetic keeps maxAgeDays times this from overflowing Int: 30 days is 2,592,000,000
     * ms, above Int.MAX_VALUE. At exactly that age the config still applies.
     */
    private const val MILLIS_PER_DAY = 24L * 60L * 60L * 1000L
}

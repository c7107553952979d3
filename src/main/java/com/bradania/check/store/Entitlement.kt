package com.bradania.check.store

import java.time.Instant

/**
 * A signed-in user's account state.
 */
data class Entitlement(
    val userId: String,
    /** Server time, if known. */
    val serverTime: Instant?,
    val proOwned: Boolean,
    /** The store product behind [proOwned]. */
    val proSource: String?,
    /** The store licence behind [proOwned]. */
    val licence: String?,
)

package com.bradania.check.store

/**
 * Resolved Pro state: whether Pro is active, its [source], and the pending
 * payment and family claim flags.
 */
public data class ProDecision(
    val isPro: Boolean,
    val source: ProSource?,
    val pendingPayment: Boolean,
    val familyClaimPending: Boolean,
)

package com.bradania.check.app

/**
 * What a run with the own key will send and cost, shown on the confirmation card before anything
 * leaves the device.
 */
data class OwnKeyQuote(
    val modelName: String,
    val providerId: String,
    /** Sentences that will be sent. */
    val sentences: Int,
    val papers: Int,
    /** Sentences whose earlier answers are reused instead of sent. */
    val reused: Int,
    /** Expected cost in US dollars. */
    val estimateUSD: Double,
    /** Upper bound of the cost in US dollars. */
    val upperUSD: Double,
    /** The user's spending limit. */
    val limitUSD: Double,
    /** The hard cap the run is held to. */
    val capUSD: Double,
    /** Whether the upper bound passes the user's limit. */
    val exceedsLimit: Boolean,
    /** Nothing to pay: the run goes on without the card. */
    val isFree: Boolean,
)

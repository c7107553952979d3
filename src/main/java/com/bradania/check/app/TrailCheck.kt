package com.bradania.check.app

/** One check of a trail as read: the claim it is about, its cited keys and the user's decision. */
data class TrailCheck(
    val id: String,
    val claimHash: String,
    val claimText: String,
    val citeKey: String,
    val citeKeys: List<String>?,
    val decision: UserDecision,
)

package com.bradania.check.store

/** The whole update: raw response code + every purchase in it. */
public data class PlayUpdate(
    val responseCode: Int,
    val purchases: List<PlayPurchase>,
)

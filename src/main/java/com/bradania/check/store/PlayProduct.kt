package com.bradania.check.store

/** A Play product with its formatted price, price in micros and currency. */
data class PlayProduct(
    val id: String,
    val formattedPrice: String,
    val priceMicros: Long,
    val currency: String,
)

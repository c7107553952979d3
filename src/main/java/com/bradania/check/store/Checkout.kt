package com.bradania.check.store

// What the web backend hands back for one hosted checkout.

data class Checkout(val url: String, val transactionId: String?)

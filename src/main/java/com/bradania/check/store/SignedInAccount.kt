package com.bradania.check.store

/** The signed-in account as the purchase flow shows it. */
data class SignedInAccount(val userId: String, val email: String)

package com.bradania.check.ui

/** Signs out of the account from the purchase settings. */
internal suspend fun signOutAction(model: CheckModel) {
    // Suspends until sign-out returns; failures propagate to the caller uncaught.
    model.platform.purchases.signOut()
}

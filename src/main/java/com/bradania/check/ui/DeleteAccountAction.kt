package com.bradania.check.ui

/** Deletes the account from the purchase settings. */
internal suspend fun deleteAccountAction(model: CheckModel) {
    // Suspends until deletion returns; failures propagate to the caller uncaught.
    model.platform.purchases.deleteAccount()
}

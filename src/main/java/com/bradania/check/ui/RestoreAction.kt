package com.bradania.check.ui

/** Restores previous purchases from the purchase settings. */
internal suspend fun restoreAction(model: CheckModel) {
    // Suspends until restore returns; any failure propagates to the caller uncaught.
    restorePurchases(model)
}

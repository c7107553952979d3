package com.bradania.check.ui

/** Refreshes the purchase store's offers. */
internal suspend fun refreshOffers(model: CheckModel) = model.platform.purchases.refreshOffers()

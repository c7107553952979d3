package com.bradania.check.ui

/** The async work behind restore. */
internal suspend fun restorePurchases(model: CheckModel) = model.platform.purchases.restore()

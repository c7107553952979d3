package com.bradania.check.ui

/** Asks the purchase store to check the payment now. */
internal suspend fun checkPaymentNow(model: CheckModel) = model.platform.purchases.checkPaymentNow()

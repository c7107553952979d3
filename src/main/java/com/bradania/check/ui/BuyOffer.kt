package com.bradania.check.ui

import com.bradania.check.app.PurchaseStore

/**
 * The async work behind a row's button.
 * Buys the product; if the purchase needs sign-in (`BuyStep.SIGN_IN`), presents the
 * email sign-in sheet. Any other step needs no UI here.
 */
internal suspend fun buyOffer(
    model: CheckModel,
    product: String,
) {
    // Any step other than SIGN_IN is ignored here.
    if (model.platform.purchases.buy(product) == PurchaseStore.BuyStep.SIGN_IN) {
        model.present(Sheet.EmailSignIn)
    }
}

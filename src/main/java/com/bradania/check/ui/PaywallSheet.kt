/*
 * Shows the ways to get Pro and the state of any purchase, all read from model.purchase and acted
 * on through the platform's purchases. Opening the sheet refreshes the offers once. The body then
 * shows ownership, an unavailable note, or one offer row per priced product along with the
 * family-code line. Below come the store's notice, the pending-payment actions and restore.
 * Buying, checking a payment and restoring run as coroutines on the sheet's scope, and closing
 * stops any payment wait and clears notices before dismissing.
 */
package com.bradania.check.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradania.check.app.CheckProduct
import com.bradania.check.app.ProAccess
import com.bradania.check.app.PurchaseActivity
import kotlinx.coroutines.launch

/**
 * The offers of Pro: one row a product at the store's price, the family-code line, restore, and a
 * payment that is still settling. Opened from [sheet]'s context.
 */
@Composable
fun PaywallSheet(model: CheckModel, sheet: Sheet.Paywall) {
    val t = model.texts
    val purchases = model.platform.purchases
    val purchase = model.purchase
    val scope = rememberCoroutineScope()
    // Prices and the family answer are fetched again each time the paywall shows.
    LaunchedEffect(Unit) { refreshOffers(model) }
    // Closing stops any wait on a payment and drops the notices shown here.
    val close = {
        purchases.stopWaiting()
        purchases.clearNotices()
        model.dismiss(sheet)
    }
    SheetPage(t.t("paywall.title"), onClose = close) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            Column(Modifier.readable(720).verticalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
                // The lead names how many details stay free, from ProAccess.FREE_DETAIL_COUNT.
                Text(
                    t.f("paywall.lead", ProAccess.FREE_DETAIL_COUNT),
                    modifier = Modifier.padding(horizontal = 28.dp, vertical = 8.dp),
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Ownership comes before everything else, so a Pro user sees no offers even when
                // the products failed to load.
                if (model.isPro) {
                    Section { ListRow(divider = false) { Text(t.t("paywall.owned")) } }
                } else if (purchase.productsUnavailable) {
                    Section { ListRow(divider = false) { Text(t.t("purchase.android.products"), color = Tints.secondary()) } }
                } else {
                    // Offers are listed in a fixed order, with Pro first and the upgrade second.
                    Section {
                        // The family price is a row of its own, offered only when the store says so.
                        val products = listOfNotNull(
                            CheckProduct.PRO,
                            CheckProduct.UPGRADE.takeIf { purchase.offersFamilyPrice },
                        )
                        products.forEach { product ->
                            // A product the store has no price for is not offered.
                            val price = purchase.prices[product] ?: return@forEach
                            // Each buy runs on the sheet's remembered scope, so leaving the sheet
                            // cancels the coroutine still waiting on it.
                            OfferRow(model, product, price) { scope.launch { buyOffer(model, product) } }
                        }
                        // The family-code line opens the family-code sheet.
                        if (purchase.offersCodeLine) {
                            ListRow(onClick = { model.present(Sheet.FamilyCode) }, divider = false) {
                                ActionText(t.t("family_code.open"))
                            }
                        }
                    }
                }
                // A store notice is a text key and shows in orange under the offers.
                purchase.notice?.let { notice ->
                    Text(t.t(notice), Modifier.padding(horizontal = 28.dp, vertical = 8.dp), color = Tints.orange)
                }
                // On this build a payment that is still settling shows as the awaiting activity.
                if (purchase.pendingPayment || purchase.activity == PurchaseActivity.AwaitingPayment) {
                    // The pending section offers a check now and a stop; stopping only ends the
                    // wait and leaves the notices.
                    Section {
                        ListRow { Text(t.t("purchase.notice.pending")) }
                        ListRow(onClick = { scope.launch { checkPaymentNow(model) } }) {
                            ActionText(t.t("purchase.check_payment"))
                        }
                        ListRow(onClick = { purchases.stopWaiting() }, divider = false) {
                            ActionText(t.t("paywall.stop_waiting"))
                        }
                    }
                }
                Section {
                    // While purchase.busy is set the row gets no click action, so a restore cannot
                    // be started then.
                    ListRow(onClick = if (purchase.busy) null else ({ scope.launch { restorePurchases(model) } }), divider = false) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            ActionText(t.t("purchase.restore"))
                            // Only the restoring activity shows a spinner here; other activities
                            // leave the row plain.
                            if (purchase.activity == PurchaseActivity.Restoring) CircularProgressIndicator(Modifier.size(16.dp))
                        }
                    }
                    // The last restore's outcome stays under the row, shown by its message key.
                    purchase.restoreOutcome?.let {
                        ListRow(divider = false) { Text(t.t(it.messageKey), color = Tints.secondary()) }
                    }
                }
            }
        }
    }
}

/** One product at its price; its button turns into progress while that product is being bought. */
@Composable
private fun OfferRow(model: CheckModel, product: String, price: String, buy: () -> Unit) {
    val t = model.texts
    val purchase = model.purchase
    ListRow {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // The upgrade product is labelled as the family offer, and any other product as
                // Pro.
                Text(
                    t.t(if (product == CheckProduct.UPGRADE) "paywall.family" else "paywall.pro"),
                    fontWeight = FontWeight.SemiBold,
                )
                Text(price, color = Tints.secondary())
            }
            // Activities are compared by equality, so only the row for the product being bought
            // spins; the other rows keep a button that purchase.busy disables.
            if (purchase.activity == PurchaseActivity.Buying(product)) {
                CircularProgressIndicator(Modifier.size(24.dp))
            } else {
                Button(onClick = buy, enabled = !purchase.busy) { Text(t.t("paywall.buy")) }
            }
        }
    }
}

package com.bradania.check.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradania.check.app.JudgeEngine
import com.bradania.check.app.OwnKeyMoney
import com.bradania.check.app.OwnKeyQuote
import com.bradania.check.app.Texts

/** Formats a USD amount in the user's locale, with the localized text for amounts under a cent. */
private fun money(t: Texts, usd: Double): String =
    OwnKeyMoney.text(usd, t.locale, t.t("ownkey.cost.under_cent"))

/** Own-key items for a run: the plan note, the confirmation card while confirming, otherwise
 *  the run's report. */
fun LazyListScope.ownKeyRunItems(model: CheckModel, run: CheckRun) {
    val t = model.texts
    val report = run.ownKeyReport
    val phase = run.phase
    val quote = run.quote

    // Outside confirming, say why the key is not used, or which model it uses.
    val why = run.plan.keyNotUsed
    if (phase != CheckRun.Phase.Confirming) {
        val note = when {
            // A reason for not using the key takes precedence over the model note. The note
            // appears only when the engine is not on-device and a key is set.
            why != null -> t.t("ownkey.plan.not_used.${why.id}")
            run.plan.engine != JudgeEngine.OnDevice && run.ownKey != null ->
                t.f("ownkey.plan.using", run.ownKey!!.model.name)
            else -> null
        }
        if (note != null) {
            item { FooterText(note) }
        }
    }

    // If confirming has no quote yet, this falls to the report branch. Since the note was also
    // skipped, such a run may show nothing.
    if (phase == CheckRun.Phase.Confirming && quote != null) {
        item {
            // The provider comes from the run's key if it has one, otherwise from the settings.
            // The consent sheet uses the same rule.
            ConfirmCard(
                model,
                quote,
                run.ownKey?.provider?.name ?: model.ownKeySettings.provider.name,
                run::start,
                { run.chooseDevice() },
            )
        }
    } else {
        // The label returns from the whole function, so a run without a report adds no usage card.
        // This covers every phase except confirming with a quote.
        report ?: return@ownKeyRunItems
        item { ownKeyUsageCard(t, report, quote, model.isPro, run::start) }
    }
}

/** Confirmation card showing the quote, its cost and cap, with send and on-device choices. */
@Composable
private fun ConfirmCard(
    model: CheckModel,
    quote: OwnKeyQuote,
    providerName: String,
    onSend: () -> Unit,
    onDevice: () -> Unit,
) {
    val t = model.texts
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        IconLabel(Icons.Filled.Key, t.t("ownkey.confirm.title"), emphasized = true)
        Text(t.f(
            "ownkey.confirm.what",
            quote.modelName, quote.sentences, quote.papers,
        ))
        if (quote.reused > 0) {
            Text(t.f("ownkey.confirm.reused", quote.reused), color = Tints.secondary)
        }
        Text(
            t.f(
                "ownkey.confirm.cost",
                money(t, quote.estimateUSD),
                money(t, quote.upperUSD),
            ),
            fontWeight = FontWeight.SemiBold,
        )
        // Over the limit, the limit is shown in orange instead of the cap.
        val capLine = if (quote.exceedsLimit) {
            t.f("ownkey.confirm.over_limit", money(t, quote.limitUSD))
        } else {
            t.f("ownkey.confirm.cap", money(t, quote.capUSD))
        }
        Text(
            capLine,
            style = MaterialTheme.typography.bodySmall,
            color = if (quote.exceedsLimit) Tints.orange else Tints.secondary,
        )
        if (!model.isPro) {
            FooterText(t.t("ownkey.confirm.free"))
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FilledTonalButton(onClick = onSend) { Text(t.t("ownkey.confirm.send")) }
            TextButton(onClick = onDevice) { Text(t.t("ownkey.choose_device")) }
        }
    }
}

// -- Consent sheet ------------------------------------------------------------------------------

/** Consent sheet for sending with the user's own key, naming the provider in use. */
@Composable
fun OwnKeyConsentSheet(model: CheckModel) {
    val t = model.texts
    val run = model.session?.run
    // Provider of the run's key, else the one in the settings.
    val provider = run?.ownKey?.provider?.name ?: model.ownKeySettings.provider.name
    SheetPage(t.t("settings.own_key"), {
        model.dismiss(Sheet.OwnKeyConsent)
    }) {
        // The body text is joined directly to the provider name, so any spacing before it must be
        // in the body string.
        FooterText(
            t.t("ownkey.consent.body") + provider + " " + t.t("ownkey.consent.ask"),
        )
        // The run is null when there is no session. It is passed as is.
        FilledTonalButton(onClick = { model.allowOwnKey(run) }) {
            Text(t.t("ownkey.consent.allow"))
        }
        TextButton(onClick = { model.dismiss(Sheet.OwnKeyConsent) }) {
            Text(t.t("reanchor.cancel"))
        }
    }
}

package com.bradania.check.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.KeyOff
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.check.app.JudgingPlan
import com.bradania.check.app.OwnKeyQuote
import com.bradania.check.app.Texts

internal fun LazyListScope.ownKeyRunItems(
    run: CheckRun, quote: OwnKeyQuote, plan: JudgingPlan, t: Texts, model: CheckModel,
) {
    // 3) Whether the own key is used and, if not, why; an invalid key links to the settings.
    val why = (plan as? JudgingPlan.OnDevice)?.reason
    // This section appears only when an on-device plan gives a reason or the plan is
    // NotUsingOwnKey; an on-device plan with a null reason shows nothing.
    if (why != null || plan is JudgingPlan.NotUsingOwnKey) {
        // The when is used as a value, so it must cover null and every KeyNotUsed value; a new
        // value won't compile until it gets a note.
        val note = when (why) {
            // Given the check above, a null reason here means the plan is NotUsingOwnKey.
            null -> when (plan) {
                is JudgingPlan.NotUsingOwnKey -> t.t("keynote.sent_off_device_yours")
                else -> t.t("keynote.sent_off_device_${quote.providerId}")
            }
            JudgingPlan.KeyNotUsed.FREE_ONLY -> t.t("keynote.free_only")
            JudgingPlan.KeyNotUsed.NO_KEY -> t.t("keynote.no_key")
            JudgingPlan.KeyNotUsed.INVALID_KEY -> t.t("keynote.invalid_key")
        }
        item {
            Section {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The Key icon means the key is in use; KeyOff means a reason applies.
                    IconLabel(
                        icon = if (why == null) Icons.Outlined.Key else Icons.Outlined.KeyOff,
                        text = note,
                        tint = Tints.secondary,
                        textColor = Tints.secondary,
                        wrap = true,
                    )
                    // Only an invalid key can be fixed in the settings, so only that case gets the
                    // button.
                    if (why == JudgingPlan.KeyNotUsed.INVALID_KEY) {
                        TextButton(onClick = { model.present(Sheet.Settings) }) {
                            Text(t.t("ownkey.report.open_settings"))
                        }
                    }
                }
            }
        }
    }

    // 4) THE PROVIDER CARD: send with the own key (asking for consent first when needed),
    // or stay on the device.
    item {
        // With no provider on the own key, the card receives an empty name.
        Section { ConfirmCard(
            model = model,
            quote = quote,
            providerName = run.ownKey?.provider?.name ?: "",
            onSend = { if (run.needsConsent) model.present(Sheet.OwnKeyConsent) else run.confirmSend() },
            onDevice = { run.declineOwnKey() },
        ) }
    }

    // When the plan doesn't use the own key, say so and point at the settings.
    item {
        if (plan is JudgingPlan.NotUsingOwnKey) Section {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                IconLabel(
                    icon = CheckIcons.Warn,
                    text = t.t("progress.own_key.blocked"),
                    tint = Tints.secondary,
                )
                OutlinedButton(onClick = { model.present(Sheet.Settings) }) {
                    Text(t.t("ownkey.report.open_settings"))
                }
            }
        }
    }
}

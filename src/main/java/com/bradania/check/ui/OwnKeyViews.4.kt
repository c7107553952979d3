package com.bradania.check.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.check.app.OwnKeyQuote
import com.bradania.check.app.OwnKeyRunReport
import com.bradania.check.app.Texts

/** Own-key run section: live spend while running, afterwards the report with reuse, failure and limit notices. */
internal fun LazyListScope.ownKeyRunItems(
    quote: OwnKeyQuote?,
    run: CheckRun,
    t: Texts,
    report: OwnKeyRunReport,
    model: CheckModel,
) {
    item {
        Section {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A missing quote counts as zero sentences sent.
                val sent = quote?.sentences ?: 0
                if (run.isRunning) {
                    FooterText(t.f("ownkey.run.spent", money(t, report.spentUSD)))
                } else {
                    // With nothing sent and nothing reused, the report shows no summary line at
                    // all.
                    if (sent == 0) {
                        if (run.reusedAnswers > 0) {
                            Text(t.t("ownkey.report.nothing_sent"))
                        }
                    } else if (report.answered > 0 || report.mainFailure == null) {
                        Text(
                            t.f(
                                "ownkey.report.done",
                                report.answered,
                                run.ownKey?.model?.name ?: "",
                                money(t, report.spentUSD),
                            ),
                        )
                    }
                    // Also shown when nothing was sent, under the nothing-sent line.
                    if (run.reusedAnswers > 0) {
                        FooterText(t.f("ownkey.report.reused", run.reusedAnswers))
                    }
                }
                // Failures show while running too; the retry hint waits until the run ends, and a
                // failure that needs settings gets the button instead.
                report.mainFailure?.let { failure ->
                    IconLabel(Icons.Outlined.WarningAmber, t.t(failure.messageKey), Tints.orange, Tints.orange)
                    if (failure.needsSettings) {
                        OutlinedButton(onClick = { model.present(Sheet.Settings) }) {
                            Text(t.t("ownkey.report.open_settings"))
                        }
                    } else if (!run.isRunning) {
                        FooterText(t.t("ownkey.report.retry_later"))
                    }
                }
                if (report.skippedByLimit > 0) {
                    // Without a cap amount the limit notice is left out, even if sentences were
                    // skipped.
                    report.capUSD?.let {
                        Text(t.f("ownkey.report.limit", money(t, it)), color = Tints.orange)
                    }
                }
                if (!run.isRunning && report.fellBack > 0) {
                    FooterText(t.f("ownkey.report.fell_back", report.fellBack))
                }
            }
        }
    }
}

/** The confirm state: send with the quoted estimate, or stay on the device. */
@Composable
private fun ConfirmCard(
    t: Texts,
    quote: OwnKeyQuote,
    onSend: () -> Unit,
    onDevice: () -> Unit,
) {
    Section {
        // FlowRow lets the two buttons wrap onto a second row when they don't fit side by side.
        FlowRow {
            Button(onClick = onSend) {
                Text(t.f("ownkey.confirm.send", money(t, quote.estimateUSD)))
            }
            OutlinedButton(onClick = onDevice) {
                Text(t.t("ownkey.confirm.device"))
            }
        }
    }
}

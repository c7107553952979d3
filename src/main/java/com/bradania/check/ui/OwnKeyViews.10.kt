package com.bradania.check.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.check.app.OwnKeyKeyTester
import com.bradania.check.app.OwnKeyModel
import com.bradania.check.app.OwnKeyProvider
import com.bradania.check.app.OwnKeySettings
import com.bradania.check.app.Texts

// ── Key test ────────────────────────────────────────────────────────────────

@Composable
private fun ownKeyTestRow(t: Texts, testing: MutableState<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The label takes all spare width, which pushes the spinner to the row's end.
        Text(
            text = t.t("ownkey.key.test"),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.primary,
        )
        // The spinner appears only while testing is true.
        if (testing.value) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        }
    }
}

@Composable
private fun ownKeyTestResult(outcome: OwnKeyKeyTester.Outcome, t: Texts, chosen: OwnKeyModel) {
    // Only Works counts as success and shows green; an unavailable model and a failure both show
    // orange.
    val (text, ok) = when (outcome) {
        OwnKeyKeyTester.Outcome.Works ->
            t.f("ownkey.test.works", chosen.name) to true
        // A failure shows its own message key, while the other outcomes name the chosen model.
        OwnKeyKeyTester.Outcome.ModelUnavailable ->
            t.f("ownkey.test.not_available", chosen.name) to false
        is OwnKeyKeyTester.Outcome.Failed ->
            t.t(outcome.failure.messageKey) to false
    }
    Text(text, color = if (ok) Tints.green else Tints.orange, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun ownKeyInvalidStatus(t: Texts) {
    Text(t.t("ownkey.status.invalid"), color = Tints.orange, style = MaterialTheme.typography.bodySmall)
}

// ── Key actions ─────────────────────────────────────────────────────────────

@Composable
private fun ownKeyDeleteLabel(t: Texts) {
    Text(t.t("ownkey.key.delete"), color = Tints.red)
}

@Composable
private fun ownKeyPageLabel(t: Texts, provider: OwnKeyProvider) {
    Text(t.f("ownkey.key.page", provider.name), color = MaterialTheme.colorScheme.primary)
}

// ── Limit menu ──────────────────────────────────────────────────────────────

@Composable
private fun limitLabel(t: Texts, l: Double) {
    Text(money(t, l))
}

@Composable
private fun ColumnScope.limitMenuItems(
    settings: OwnKeySettings,
    model: CheckModel,
    t: Texts,
    limitMenu: MutableState<Boolean>,
) {
    // Each limit's click handler is remembered with settings, the limit and model as keys, so
    // recomposition reuses it and builds a new one only when one of them changes.
    OwnKeySettings.LIMITS.forEach { l ->
        val select = remember(settings, l, model) {
            {
                settings.limit = l.toDouble()
                limitMenu.value = false
                model.changed()
            }
        }
        DropdownMenuItem(
            text = { limitLabel(t, l.toDouble()) },
            onClick = select,
        )
    }
}

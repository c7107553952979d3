package com.bradania.check.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.MonetizationOn
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradania.check.app.Texts

// Consent sheet header: warning title followed by the provider lead text.
@Composable
private fun ColumnScope.ConsentHeader(t: Texts, provider: String) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        IconLabel(Icons.Outlined.WarningAmber, t.t("ownkey.consent.title"), tint = Tints.orange, bold = true)
        // The lead text is formatted with the provider name.
        Text(t.f("ownkey.consent.lead", provider))
    }
}

// A consent point shown as one row.
@Composable
private fun ConsentRow(icon: ImageVector, text: String) {
    IconLabel(icon, text)
}

// What is sent, what is not, and the account, relay, cost and policy notes.
@Composable
private fun ColumnScope.ConsentRows(t: Texts, provider: String) {
    // Rows render in this list order, one ListRow each. The three formatted keys take the provider
    // name, and the others are fixed texts.
    listOf(
        Icons.Outlined.Description to t.f("ownkey.consent.sent", provider),
        Icons.Outlined.VisibilityOff to t.t("ownkey.consent.not_sent"),
        Icons.Outlined.AccountCircle to t.f("ownkey.consent.account", provider),
        Icons.Outlined.Lock to t.t("android.ownkey.consent.no_relay"),
        Icons.Outlined.MonetizationOn to t.t("ownkey.consent.cost"),
        Icons.Outlined.AccountBalance to t.t("ownkey.consent.policy"),
    ).forEach { (icon, text) ->
        ListRow {
            ConsentRow(icon, text)
        }
    }
}

@Composable
private fun AgreeLabel(t: Texts) = Text(
    t.t("ownkey.consent.agree"),
    color = MaterialTheme.colorScheme.primary,
    fontWeight = FontWeight.SemiBold,
)

@Composable
private fun CancelLabel(t: Texts) = Text(t.t("common.cancel"))

/**
 * Agree and cancel rows. Both close the consent sheet.
 */
@Composable
private fun ColumnScope.ConsentActions(model: CheckModel, run: CheckRun?, t: Texts) {
    // The sheet is dismissed before agreeAndSend runs. When run is null, agreeing only closes the
    // sheet and nothing else happens.
    ListRow(onClick = { model.dismiss(Sheet.OwnKeyConsent); run?.agreeAndSend() }) {
        AgreeLabel(t)
    }
    // Cancel only dismisses the sheet, so the run is left untouched and agreeAndSend is never
    // called from this row.
    ListRow(onClick = { model.dismiss(Sheet.OwnKeyConsent) }, false) {
        CancelLabel(t)
    }
}

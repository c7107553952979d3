package com.bradania.check.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.check.app.OwnKeyProvider
import com.bradania.check.app.OwnKeySettings
import com.bradania.check.app.Texts

// Scrollable body of the consent sheet: title, intro and the action buttons, each in its own section.
@Composable
private fun ownKeyConsentSheetContent(t: Texts, provider: String, model: CheckModel, run: CheckRun) {
    // The outer column fills the sheet and scrolls, keeping the buttons reachable when the intro
    // text is long.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(Modifier.readable()) {
            Section { OwnKeyConsentSheetSection0(t, provider, this) }
            Section { OwnKeyConsentSheetSection1(t, provider, this) }
            Section { OwnKeyConsentSheetSection2(model, run, t, this) }
        }
    }
}

@Composable
private fun OwnKeyConsentSheetSection0(t: Texts, provider: String, section: ColumnScope) {
    // The provider name fills the placeholder in the translated title template.
    Title(String.format(t.t("ownkey.sheet.title"), provider))
}

@Composable
private fun OwnKeyConsentSheetSection1(t: Texts, provider: String, section: ColumnScope) {
    FooterText(String.format(t.t("android.ownkey.sheet.intro"), provider))
}

@Composable
private fun OwnKeyConsentSheetSection2(model: CheckModel, run: CheckRun, t: Texts, section: ColumnScope) {
    // Both buttons take weight 1f, so they split the row width equally with a 10dp gap.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Cancel hides the sheet and also clears the draft key and any earlier error, so reopening
        // the sheet starts from an empty entry.
        SecondaryButton(
            t.t("common.cancel"),
            modifier = Modifier.weight(1f),
            onClick = {
                model.showOwnKeyConsent = false
                run.setupDraftKey = ""; model.ownKeyError = null
            }
        )
        PrimaryButton(
            t.t("ownkey.enable"),
            modifier = Modifier.weight(1f),
            onClick = { })
    }
}

@Composable
private fun ownKeySettingsSectionContent(t: Texts, provider: OwnKeyProvider) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FooterText(t.f("android.ownkey.footer.privacy", provider.name))
        FooterText(t.f("ownkey.footer.cost", provider.name))
    }
}

private fun ownKeySettingsSectionToggle(settings: OwnKeySettings, model: CheckModel, enabled: Boolean) {
    settings.enabled = enabled
    // The setting is written before model.changed(), so anything reacting to the change already
    // reads the new value.
    model.changed()
}

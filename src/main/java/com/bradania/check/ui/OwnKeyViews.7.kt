package com.bradania.check.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.bradania.check.app.OwnKeyKeyTester
import com.bradania.check.app.OwnKeyProvider
import com.bradania.check.app.OwnKeySettings
import com.bradania.check.app.Texts
import kotlinx.coroutines.launch

/** The own-key control in Settings: enable, key, validate, choose provider and model. */
@Composable
fun OwnKeySettingsSection(settings: OwnKeySettings, model: CheckModel) {
    val t = Texts.forLanguage(model.language)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is read once per composition; the button handlers below call settings again instead of
    // using it.
    val hasKey = settings.hasKey()
    val provider = settings.provider
    var keyText by remember { mutableStateOf("") }
    var testing by remember { mutableStateOf(false) }
    // A null value means no result line is shown. It is cleared when a test starts and when a
    // model is picked, so a result never stays next to a different model.
    var tested by remember { mutableStateOf<OwnKeyKeyTester.Outcome?>(null) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(t.t("ownkey.settings.title"), style = MaterialTheme.typography.titleMedium)
            Text(t.t("ownkey.settings.body"))
            // Without a saved key only the label is shown, without the switch.
            if (!hasKey) {
                Text(t.t("ownkey.enabled"), style = MaterialTheme.typography.bodyLarge)
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(t.t("ownkey.enabled"), modifier = Modifier.weight(1f))
                    Switch(
                        checked = settings.isEnabled(),
                        onCheckedChange = {
                            settings.setEnabled(it)
                            model.changed()
                        },
                        enabled = hasKey,
                    )
                }
                LabeledValue(t.t("ownkey.provider"), provider.name)
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The button for the current provider is disabled, so only a switch to another
                    // provider can be made.
                    OwnKeyProvider.entries.forEach { candidate ->
                        OutlinedButton(
                            onClick = { settings.setProvider(candidate) },
                            enabled = candidate != provider,
                        ) {
                            Text(candidate.name)
                        }
                    }
                }
                // Shows the saved key of the current provider, masked.
                settings.key(provider)?.let { key ->
                    Text(
                        t.f("ownkey.key.saved", maskedKey(key), provider.name),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // This state is remembered inside the hasKey branch, so the open state of the menu
                // is dropped whenever that branch leaves composition.
                var modelMenu by remember { mutableStateOf(false) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "$modelTitle ${settings.model}",
                        modifier = Modifier.weight(1f),
                    )
                    Box {
                        OutlinedButton(onClick = { modelMenu = true }) {
                            Icon(Icons.Filled.ArrowDropDown, contentDescription = modelTitle)
                            Text(modelTitle)
                        }
                        DropdownMenu(
                            expanded = modelMenu,
                            onDismissRequest = { modelMenu = false },
                        ) {
                            provider.models.forEach { candidate ->
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            if (candidate == provider.defaultModel) {
                                                t.f("ownkey.model.recommended", candidate.name)
                                            } else {
                                                candidate.name
                                            },
                                        )
                                    },
                                    onClick = {
                                        settings.setModel(candidate, provider)
                                        tested = null
                                        modelMenu = false
                                        model.changed()
                                    },
                                )
                            }
                        }
                    }
                }
            }
            // This check sits outside the hasKey branch, so the test button or the
            // recommended-model note shows even when no key is saved.
            if (settings.usesCustomModel(provider)) {
                // Tests the chosen model with the saved key.
                Button(onClick = {
                    if (testing) return@Button
                    testing = true
                    tested = null
                    scope.launch {
                        // The key and model are read when the coroutine runs, not when the button
                        // is tapped. settings.key may return null, as the ?.let above shows, and
                        // that value is passed to the tester as is.
                        val outcome = OwnKeyKeyTester.test(context, provider, settings.key(provider), settings.model)
                        // testing is cleared only after the tester returns, so taps made while a
                        // test runs are dropped by the guard at the top of onClick.
                        testing = false
                        tested = outcome
                    }
                }) {
                    // While a test runs, the label becomes an ellipsis.
                    Text(if (testing) "…" else t.t("ownkey.model.test"))
                }
                tested?.let {
                    // Every outcome other than Ok shows the same failed text.
                    Text(
                        t.t(if (it is OwnKeyKeyTester.Outcome.Ok) "ownkey.model.test.ok" else "ownkey.model.test.failed"),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            } else {
                Text(
                    t.f("ownkey.model.recommended", settings.model),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Each edit is written straight to settings.vocabulary as it happens.
            WordsList(
                label = t.t("ownkey.vocabulary.label"),
                text = settings.vocabulary,
                onChange = { settings.vocabulary = it },
                placeholder = t.t("ownkey.vocabulary.placeholder"),
                helpTitle = t.t("ownkey.vocabulary.label"),
                helpBody = t.t("ownkey.vocabulary.help"),
            )
            Text(t.t("ownkey.vocabulary.note"), style = MaterialTheme.typography.bodySmall)
        }
    }
}

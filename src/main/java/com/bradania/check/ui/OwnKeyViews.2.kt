package com.bradania.check.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.bradania.check.app.OwnKeyKeyTester
import com.bradania.check.app.OwnKeyProvider
import kotlinx.coroutines.launch

/**
 * The settings section where the owner manages their own provider API key. It is shown only when
 * `ownKeyOffered` is set.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OwnKeySettingsSection(model: CheckModel) {
    val t = model.texts
    // This return comes before every remember call, so hiding the section drops the draft, notice
    // and test result, and they start empty when it is shown again.
    if (!model.ownKeyOffered) return
    // Observe revision so the stored key state re-reads after a save or removal.
    @Suppress("UNUSED_VARIABLE") val updatedAt = model.revision
    val settings = model.ownKeySettings
    // Which of the owner's own provider accounts is in use.
    val provider = settings.provider
    val chosen = settings.model(provider)
    val hasKey = settings.hasKey(provider)

    // The API-key draft is held only in composition memory.
    val draft = remember { mutableStateOf("") }
    // Holds the message text and whether it is an error. Null means no notice is shown.
    val notice = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val testing = remember { mutableStateOf(false) }
    // Null means there is no test result to show. It is cleared when a new test starts and after a
    // delete.
    val tested = remember { mutableStateOf<OwnKeyKeyTester.Outcome?>(null) }
    val confirmsDelete = remember { mutableStateOf(false) }
    val modelMenu = remember { mutableStateOf(false) }
    val limitMenu = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Section(
        title = t.t("settings.own_key"),
        subtitle = { Text(t.t("ownkey.provider.${provider.id}"), style = MaterialTheme.typography.bodySmall) },
    ) {
        Row(modifier = Modifier.selectableGroup()) {
            OwnKeyProvider.values().forEach { opt ->
                val selected = opt == provider
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .selectable(
                            selected = selected,
                            onClick = { settings.provider = opt },
                            role = Role.RadioButton,
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null so the whole row takes the click and is announced as a
                    // single radio button.
                    RadioButton(selected = selected, onClick = null)
                    Text(t.t("ownkey.provider.${opt.id}"), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        Text(t.t("ownkey.notice"), style = MaterialTheme.typography.bodyMedium)
        Text(t.t("ownkey.warning"), style = MaterialTheme.typography.bodySmall)

        if (hasKey) {
            Text(t.t("ownkey.stored"), style = MaterialTheme.typography.bodyMedium)
        }
        OutlinedTextField(
            value = draft.value,
            onValueChange = { draft.value = it },
            label = { Text(t.t("ownkey.paste_label")) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, capitalization = KeyboardCapitalization.None),
            modifier = Modifier.fillMaxWidth(),
        )
        Row {
            // If setOwnKey returns false, the draft is kept so the owner can correct it.
            Button(onClick = {
                if (settings.setOwnKey(draft.value, provider)) {
                    // Clear the draft once the key is stored.
                    draft.value = ""
                    notice.value = t.t("ownkey.saved") to false
                } else {
                    notice.value = t.t("ownkey.paste_failed") to true
                }
            }) { Text(t.t("ownkey.save")) }
            Spacer(Modifier.width(8.dp))
            // Remove acts at once through removeOwnKey. Delete first asks for confirmation in the
            // dialog and then calls deleteOwnKeyAndData.
            if (hasKey) {
                TextButton(onClick = {
                    settings.removeOwnKey(provider)
                    notice.value = t.t("ownkey.removed") to false
                }) { Text(t.t("ownkey.remove")) }
                Spacer(Modifier.width(8.dp))
                TextButton(onClick = { confirmsDelete.value = true }) { Text(t.t("ownkey.delete")) }
            }
        }

        // Test connection: checks the stored key and the chosen model.
        Button(
            enabled = hasKey && !testing.value,
            onClick = {
                testing.value = true
                tested.value = null
                scope.launch {
                    // The tester gets the provider captured at click time. The job runs in the
                    // composition's scope, so it is cancelled if the section leaves composition.
                    tested.value = OwnKeyKeyTester(settings, provider).test()
                    testing.value = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (testing.value) t.t("ownkey.testing") else t.t("ownkey.test")) }
        // The result stays visible until the next test or a delete.
        tested.value?.let { result ->
            val isFailure = result is OwnKeyKeyTester.Outcome.Failure
            val note = when (result) {
                is OwnKeyKeyTester.Outcome.Verified ->
                    t.t("ownkey.test_verified", result.model)
                is OwnKeyKeyTester.Outcome.ModelNotAccessible ->
                    t.t("ownkey.test_model_missing", result.model, provider.label)
                is OwnKeyKeyTester.Outcome.Failure -> when (result.reason) {
                    // This inner when is an expression, so it must cover every reason. Adding a
                    // reason means adding its text here.
                    OwnKeyFailureReason.InvalidKey -> t.t("send.failed_console.invalid_key")
                    OwnKeyFailureReason.PermissionDenied -> t.t("ownkey.test_permission")
                    OwnKeyFailureReason.RateLimited -> t.t("send.failed_console.rate_limited")
                    OwnKeyFailureReason.Timeout -> t.t("send.failed_console.timeout")
                    OwnKeyFailureReason.Unreachable -> t.t("ownkey.test_unreachable")
                    // These two reasons deliberately share one message.
                    OwnKeyFailureReason.Api,
                    OwnKeyFailureReason.UnreadableResponse -> t.t("ownkey.test_api")
                }
            }
            // Failures are red. Other outcomes use the same success colour as the notice below.
            Text(note, color = if (isFailure) Color.Red else Color(0xFF2E7D32))
        }

        // Model choice; disabled until a key is present.
        Text(t.t("ownkey.model"), style = MaterialTheme.typography.bodyMedium)
        ExposedDropdownMenuBox(
            modifier = Modifier.fillMaxWidth(),
            expanded = modelMenu.value,
            onExpandedChange = { modelMenu.value = it && hasKey },
        ) {
            OutlinedTextField(
                modifier = Modifier.fillMaxWidth().menuAnchor(),
                readOnly = true,
                enabled = hasKey,
                value = t.t("ownkey.model_option.${chosen.ordinal}"),
                onValueChange = { },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = modelMenu.value) },
                label = { Text(t.t("ownkey.model")) },
                singleLine = true,
            )
            ExposedDropdownMenu(
                expanded = modelMenu.value,
                onDismissRequest = { modelMenu.value = false },
            ) {
                // The options depend on the provider, so switching provider changes this list.
                settings.modelOptions(provider).forEach { option ->
                    DropdownMenuItem(
                        text = { Text(t.t("ownkey.model_option.${option.ordinal}")) },
                        onClick = { settings.setModel(option, provider); modelMenu.value = false },
                    )
                }
            }
        }

        // Daily analysis limit.
        Text(t.t("ownkey.daily_limit"), style = MaterialTheme.typography.bodyMedium)
        ExposedDropdownMenuBox(
            modifier = Modifier.fillMaxWidth(),
            expanded = limitMenu.value,
            onExpandedChange = { limitMenu.value = it },
        ) {
            OutlinedTextField(
                modifier = Modifier.fillMaxWidth().menuAnchor(),
                readOnly = true,
                value = t.t("privacy.own_key.default_limit", settings.dailyAnalysisLimit),
                onValueChange = { },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = limitMenu.value) },
                label = { Text(t.t("ownkey.daily_limit")) },
                singleLine = true,
            )
            ExposedDropdownMenu(
                expanded = limitMenu.value,
                onDismissRequest = { limitMenu.value = false },
            ) {
                // These are the only limits offered. A stored limit outside this list still shows
                // in the field but cannot be picked again.
                listOf(25, 50, 100, 250, 500, 1000).forEach { n ->
                    DropdownMenuItem(
                        text = { Text(t.t("privacy.own_key.default_limit", n)) },
                        onClick = { settings.setDailyAnalysisLimit(n); limitMenu.value = false },
                    )
                }
            }
        }

        // Only the latest notice is shown, and it stays until another action replaces it.
        notice.value?.let { (message, isError) ->
            Text(message, color = if (isError) Color.Red else Color(0xFF2E7D32))
        }

        Text(t.t("privacy.own_key.corpus_future"), style = MaterialTheme.typography.bodySmall)
    }

    // The dialog sits outside the Section and stays open while confirmsDelete is true. Confirming,
    // cancelling and dismissing all reset confirmsDelete.
    if (confirmsDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmsDelete.value = false },
            title = { Text(t.t("ownkey.delete")) },
            confirmButton = {
                TextButton(onClick = {
                    settings.deleteOwnKeyAndData(provider)
                    tested.value = null
                    notice.value = t.t("ownkey.removed") to false
                    confirmsDelete.value = false
                }) { Text(t.t("ownkey.remove")) }
            },
            dismissButton = {
                TextButton(onClick = { confirmsDelete.value = false }) { Text(t.t("act.cancel")) }
            },
        )
    }
}

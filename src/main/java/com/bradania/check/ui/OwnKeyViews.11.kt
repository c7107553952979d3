package com.bradania.check.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.bradania.check.app.OwnKeyKeyTester
import com.bradania.check.app.OwnKeyModel
import com.bradania.check.app.OwnKeyProvider
import com.bradania.check.app.OwnKeySettings
import com.bradania.check.app.Texts
import kotlinx.coroutines.CoroutineScope

/**
 * The caller owns all state holders. section.run makes the column the receiver, so the rows are
 * laid out in the caller's column.
 */
@Composable
private inline fun OwnKeySettingsRows(settings: OwnKeySettings, provider: OwnKeyProvider, hasKey: Boolean, model: CheckModel, scope: CoroutineScope, chosen: OwnKeyModel, t: Texts, modelMenu: MutableState<Boolean>, tested: MutableState<OwnKeyKeyTester.Outcome?>, draft: MutableState<String>, notice: MutableState<String?>, testing: MutableState<Boolean>, confirmsDelete: MutableState<Boolean>, limitMenu: MutableState<Boolean>, section: ColumnScope) = section.run {
    ListRow(onClick = null) {
        Text(t.t("ownkey.note"), color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
    }
    ListRow(onClick = null) {
        Text(provider.keyDisplay, style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    // The model this Check would use - the app's default unless the user chose another.
    // It opens a menu of this provider's models.
    val onModel = remember {
        { modelMenu.value = true }
    }
    ListRow(onClick = onModel) {
        Box {
            LabeledValue(t.t("ownkey.model"), chosen.display)
            DropdownMenu(expanded = modelMenu.value, onDismissRequest = { modelMenu.value = false }) {
                // Picking a model always closes the menu and clears the test result. The choice is
                // only stored when the app holds a key for this provider.
                availableModels(provider).forEach { m ->
                    DropdownMenuItem(
                        text = { Text(m.display) },
                        onClick = {
                            modelMenu.value = false
                            tested.value = null // a test result describes the previous model
                            if (model.hasStoredKey(provider)) model.chooseOwnKeyModel(m)
                        },
                    )
                }
            }
        }
    }
    ListRow(onClick = null) {
        Text(
            t.t(if (chosen.empty) "ownkey.models.default" else "ownkey.models.extra"),
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
        )
    }
    // The key in use. It can be re-pasted or deleted below.
    settings.key(provider)?.let { stored ->
        ListRow(onClick = null) { LabeledValue(t.t("ownkey.keyNow"), maskKeyFromStore(stored)) }
    }
    ListRow(onClick = null) {
        // The draft is masked only while settings.maskDisplays is on.
        PasswordTextField(
            value = draft.value,
            onValueChange = {
                draft.value = it
                notice.value = null
                tested.value = null
            },
            label = { Text(t.t(if (hasKey) "ownkey.change" else "ownkey.key")) },
            supportingText = { Text(t.t("ownkey.keyHint")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = if (settings.maskDisplays) PasswordVisualTransformation() else VisualTransformation.None,
        )
    }
    // Testing, the invalid flag and deleting only apply to a key that is already saved.
    if (hasKey) {
        // A platform without a tester shows no test row.
        model.platform.ownKeyTester?.let { tester ->
            // No click while a test is running.
            val onTest = if (testing.value) null else remember(settings, provider, scope, tester, chosen, model) {
                { testOwnKey(tester, provider, settings.key(provider), chosen.id, scope, model, testing, tested) }
            }
            ListRow(onClick = onTest) {
                Text(t.t(if (testing.value) "ownkey.testing" else "ownkey.test"))
            }
        }
        tested.value?.let { outcome ->
            ListRow(onClick = null) {
                Text(
                    when (outcome.verdict) {
                        OwnKeyKeyTester.Verdict.SUPPORTED ->
                            t.t("ownkey.test.ok", chosen.display)
                        // The server answered with a different model for this key.
                        OwnKeyKeyTester.Verdict.REDIRECTED -> {
                            // A missing served model is passed on as an empty name rather than
                            // null.
                            val to = ModelCatalog.displayName(outcome.servedModel.orEmpty())
                            t.t("ownkey.test.redirected", chosen.display, to)
                        }
                        OwnKeyKeyTester.Verdict.UNSUPPORTED ->
                            t.t("ownkey.test.notVision", chosen.display)
                        OwnKeyKeyTester.Verdict.REJECTED -> t.t("ownkey.test.rejected")
                        OwnKeyKeyTester.Verdict.REVOKED -> t.t("ownkey.test.revoked")
                        OwnKeyKeyTester.Verdict.INSUFFICIENT -> t.t("ownkey.test.insufficient")
                        OwnKeyKeyTester.Verdict.UNREACHABLE -> t.t("ownkey.test.unreachable")
                        // An outage, not a key problem.
                        OwnKeyKeyTester.Verdict.OUTAGE -> t.t("ownkey.test.outage")
                    },
                    color = if (outcome.verdict == OwnKeyKeyTester.Verdict.SUPPORTED) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.error
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // A saved key marked invalid is flagged, unless a test result is already on screen.
        if (settings.status(provider) == OwnKeySettings.KeyStatus.INVALID &&
            tested.value == null) {
            ListRow(onClick = null) {
                Text(t.t("ownkey.requiresServer"),
                    color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
        // This only raises confirmsDelete. Nothing is removed here.
        val onConfirmDelete = remember {
            { confirmsDelete.value = true }
        }
        ListRow(onClick = onConfirmDelete) {
            Text(t.t("ownkey.delete"), color = MaterialTheme.colorScheme.error)
        }
    }
    // Open the provider's key page.
    val onOpenKeyPage = remember(model, provider) {
        { model.platform.openUrl(provider.keyPage) }
    }
    ListRow(onClick = onOpenKeyPage) {
        Text(t.t("ownkey.openPage", provider.title), color = MaterialTheme.colorScheme.primary)
    }

    // The daily spend cap - a dropdown of a few round values, not a free field.
    val onLimit = remember {
        { limitMenu.value = true }
    }
    ListRow(onLimit, false) {
        // A box anchors the menu; chip or a custom value already in force.
        Box(contentAlignment = Alignment.TopStart) {
            LabeledValue(t.t("ownkey.limit"), money(t, settings.limitUSD))
            DropdownMenu(expanded = limitMenu.value, onDismissRequest = { limitMenu.value = false }) {
                // A limit outside LIMIT_CHOICES_USD, set elsewhere, is added to the choices and
                // sorted in, so the value in force can always be picked again. For example, a
                // limit of 7 with choices 5 and 10 lists 5, 7, 10.
                val chips = if (settings.limitUSD in LIMIT_CHOICES_USD) LIMIT_CHOICES_USD
                            else (LIMIT_CHOICES_USD + settings.limitUSD).sorted()
                chips.forEach { chip ->
                    DropdownMenuItem(
                        text = { Text(money(t, chip)) },
                        onClick = {
                            limitMenu.value = false
                            // A limit only applies to a key the app holds.
                            if (model.hasStoredKey(settings.provider)) model.setOwnKeyLimit(chip)
                        },
                    )
                }
            }
        }
    }
}

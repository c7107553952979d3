/*
 * Builds the Compose screens for checking with the user's own provider API key. Within a run's
 * lazy list it shows a plan note, a confirmation card with the quote, or a usage report. It also
 * offers a consent sheet and a settings section for storing, testing, deleting and limiting the
 * key. Data comes from CheckModel, the current CheckRun and OwnKeySettings, and user actions go
 * back through model and run methods. In the settings section, the draft, notice, test result,
 * dialog and menu flags live in remembered states that are handed down to the row helpers, and
 * every persisted change ends with model.changed() so the section re-reads the stored key.
 */
package com.bradania.check.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.KeyOff
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.MonetizationOn
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.bradania.check.app.JudgeEngine
import com.bradania.check.app.JudgingPlan
import com.bradania.check.app.OwnKeyKeyTester
import com.bradania.check.app.OwnKeyMask
import com.bradania.check.app.OwnKeyModel
import com.bradania.check.app.OwnKeyMoney
import com.bradania.check.app.OwnKeyProvider
import com.bradania.check.app.OwnKeyProviders
import com.bradania.check.app.OwnKeyQuote
import com.bradania.check.app.OwnKeyRunReport
import com.bradania.check.app.OwnKeySettings
import com.bradania.check.app.Texts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Formats a USD amount in the user's locale, with the localized text for amounts under a cent. */
private fun money(t: Texts, usd: Double): String =
    OwnKeyMoney.text(usd, t.locale, t.t("ownkey.cost.under_cent"))

/** The spending limits offered in the settings. */
private val LIMIT_CHOICES_USD: List<Double> = OwnKeySettings.LIMITS

/** Own-key items for a run: the plan note, the confirmation card while confirming, otherwise
 *  the run's report. */
fun LazyListScope.ownKeyRunItems(model: CheckModel, run: CheckRun) {
    // Everything is read once per call, so the items added below reflect the run as it is at this
    // moment.
    val t = model.texts
    val report = run.ownKeyReport
    val phase = run.phase
    val quote = run.quote

    // Outside confirming, say why the key is not used, or which model it uses.
    val why = run.plan.keyNotUsed
    if (phase != CheckRun.Phase.Confirming) {
        // The reason the key is not used takes priority over the usage note. The "using" note
        // needs both an engine other than on-device and a run key. If neither case applies, no
        // note item is added at all.
        val note = when {
            why != null -> t.t("ownkey.plan.not_used.${why.id}")
            run.plan.engine != JudgeEngine.OnDevice && run.ownKey != null ->
                t.f("ownkey.plan.using", run.ownKey!!.model.name)
            else -> null
        }
        if (note != null) {
            item {
                Section {
                    Column(
                        Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The Key icon marks the "using" note and KeyOff marks any not-used
                        // reason, since the note can only be non-null with `why` null in the
                        // "using" case.
                        IconLabel(
                            icon = if (why == null) Icons.Outlined.Key else Icons.Outlined.KeyOff,
                            text = note,
                            tint = Tints.secondary(),
                            color = Tints.secondary(),
                        )
                        // Only an invalid key gets a shortcut to settings; every other reason
                        // shows the text alone.
                        if (why == JudgingPlan.KeyNotUsed.INVALID_KEY) {
                            TextButton(onClick = { model.present(Sheet.Settings) }) {
                                Text(t.t("ownkey.report.open_settings"))
                            }
                        }
                    }
                }
            }
        }
    }

    // Confirming without a quote falls through to the else branch, so a report (if any) is shown
    // instead of the card. The plan note above is also skipped, because it is limited to phases
    // other than Confirming.
    if (phase == CheckRun.Phase.Confirming && quote != null) {
        item {
            // The provider name comes from the run's key, or from the settings' provider when the
            // run has none.
            Section { ConfirmCard(
                model,
                quote,
                run.ownKey?.provider?.name ?: model.ownKeySettings.provider.name,
                // Send with the own key, asking for consent first when needed, or stay on the device.
                onSend = { if (run.needsConsent) model.present(Sheet.OwnKeyConsent) else run.confirmSend() },
                onDevice = { run.declineOwnKey() },
            ) }
        }
    } else {
        // When there is no report, nothing is added for this run.
        report ?: return@ownKeyRunItems
        // The quote may be null here; the usage card then treats the sent count as zero.
        item { ownKeyUsageCard(quote, run, t, report, model) }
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
    // Lays out the quote top to bottom: the title, what is sent, any reused answers, the cost
    // range, the cap or limit line, the free-tier note, and then the two choices.
    val t = model.texts
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        IconLabel(Icons.Filled.Key, t.t("ownkey.confirm.title"), bold = true)
        Text(t.f(
            "ownkey.confirm.what",
            quote.modelName, quote.sentences, quote.papers,
        ))
        // Reused answers are mentioned only when at least one is reused.
        if (quote.reused > 0) {
            Text(t.f("ownkey.confirm.reused", quote.reused), color = Tints.secondary())
        }
        // Shows both the estimate and the upper bound, each formatted through money() so sub-cent
        // amounts read as the localized "under a cent" text.
        Text(
            t.f(
                "ownkey.confirm.cost",
                money(t, quote.estimateUSD),
                money(t, quote.upperUSD),
            ),
            fontWeight = FontWeight.SemiBold,
        )
        // When the quote exceeds the limit, the user's limit is shown in orange. Otherwise the
        // line shows the quote's cap in the secondary tint.
        val capLine = if (quote.exceedsLimit) {
            t.f("ownkey.confirm.over_limit", money(t, quote.limitUSD))
        } else {
            t.f("ownkey.confirm.cap", money(t, quote.capUSD))
        }
        Text(
            capLine,
            style = MaterialTheme.typography.bodySmall,
            color = if (quote.exceedsLimit) Tints.orange else Tints.secondary(),
        )
        // Users who are not Pro see an extra footer note.
        if (!model.isPro) {
            FooterText(t.t("ownkey.confirm.free"))
        }
        // FlowRow lets the two buttons wrap onto a second line when the width is too small for
        // both.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FilledTonalButton(onClick = onSend) { Text(t.t("ownkey.confirm.send")) }
            TextButton(onClick = onDevice) { Text(t.t("ownkey.choose_device")) }
        }
    }
}

/** Own-key run section: live spend while running, afterwards the report with reuse, failure and limit notices. */
@Composable
private fun ownKeyUsageCard(
    quote: OwnKeyQuote?,
    run: CheckRun,
    t: Texts,
    report: OwnKeyRunReport,
    model: CheckModel,
) {
    // The spend and summary lines depend on whether the run is still going. The failure and limit
    // notices are shown in both states.
    Section {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // With no quote the sent count is 0, which takes the "nothing sent" path below.
            val sent = quote?.sentences ?: 0
            // While running, only the amount spent so far is shown. The summary, reuse and
            // fell-back lines wait until the run ends.
            if (run.isRunning) {
                FooterText(t.f("ownkey.run.spent", money(t, report.spentUSD)))
            } else {
                // When nothing was sent, a message appears only if answers were reused; otherwise
                // there is no summary line.
                if (sent == 0) {
                    if (run.reusedAnswers > 0) {
                        Text(t.t("ownkey.report.nothing_sent"))
                    }
                } else if (report.answered > 0 || report.mainFailure == null) {
                    // The summary uses the run key's model name, or an empty string when the run
                    // has no key.
                    Text(
                        t.f(
                            "ownkey.report.done",
                            report.answered,
                            run.ownKey?.model?.name ?: "",
                            money(t, report.spentUSD),
                        ),
                    )
                }
                // Reused answers get their own footer, whether or not anything was sent.
                if (run.reusedAnswers > 0) {
                    FooterText(t.f("ownkey.report.reused", run.reusedAnswers))
                }
            }
            // A main failure shows its localized message with a warning icon, even while the run
            // is still going.
            report.mainFailure?.let { failure ->
                IconLabel(Icons.Outlined.WarningAmber, t.t(failure.messageKey), Tints.orange, Tints.orange)
                // Failures that need settings get a button to open them. Other failures suggest
                // retrying, but only once the run has stopped.
                if (failure.needsSettings) {
                    OutlinedButton(onClick = { model.present(Sheet.Settings) }) {
                        Text(t.t("ownkey.report.open_settings"))
                    }
                } else if (!run.isRunning) {
                    FooterText(t.t("ownkey.report.retry_later"))
                }
            }
            // The limit notice needs both skipped sentences and a known cap; if the cap is null,
            // nothing is shown.
            if (report.skippedByLimit > 0) {
                report.capUSD?.let {
                    Text(t.f("ownkey.report.limit", money(t, it)), color = Tints.orange)
                }
            }
            // Fallback counts are reported only after the run has stopped.
            if (!run.isRunning && report.fellBack > 0) {
                FooterText(t.f("ownkey.report.fell_back", report.fellBack))
            }
        }
    }
}

// -- Consent sheet ------------------------------------------------------------------------------

/** Consent sheet for sending with the user's own key, naming the provider in use. */
@Composable
fun OwnKeyConsentSheet(model: CheckModel) {
    // The session or its run may be missing; run then stays null and is passed as-is to
    // allowOwnKey.
    val t = model.texts
    val run = model.session?.run
    // Provider of the run's key, else the one in the settings.
    val provider = run?.ownKey?.provider?.name ?: model.ownKeySettings.provider.name
    // Closing the sheet page dismisses only the consent sheet.
    SheetPage(t.t("settings.own_key"), {
        model.dismiss(Sheet.OwnKeyConsent)
    }) {
        ownKeyConsentSheetContent(t, provider, model, run)
    }
}

// Scrollable body of the consent sheet: header, the consent points and the actions, each in its own section.
@Composable
private fun ownKeyConsentSheetContent(t: Texts, provider: String, model: CheckModel, run: CheckRun?) {
    // The outer column fills the sheet and scrolls, while the inner column is centred and limited
    // by readable().
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The header, the consent points and the actions each sit in their own Section, in that
        // order.
        Column(Modifier.readable()) {
            Section { ConsentHeader(t, provider) }
            Section { ConsentRows(t, provider) }
            Section { ConsentActions(model, run, t) }
        }
    }
}

// Consent sheet header: warning title followed by the provider lead text.
@Composable
private fun ColumnScope.ConsentHeader(t: Texts, provider: String) {
    // The provider name is put into the lead text so the user sees who will receive the data.
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        IconLabel(Icons.Outlined.WarningAmber, t.t("ownkey.consent.title"), tint = Tints.orange, bold = true)
        Text(t.f("ownkey.consent.lead", provider))
    }
}

// A consent point shown as one row.
@Composable
private fun ConsentRow(icon: ImageVector, text: String) {
    // Kept as a separate composable so that every consent point is drawn the same way.
    IconLabel(icon, text)
}

// What is sent, what is not, and the account, relay, cost and policy notes.
@Composable
private fun ColumnScope.ConsentRows(t: Texts, provider: String) {
    // Each pair is an icon and its text, drawn as one ListRow in list order. Three of the texts
    // name the provider and three are fixed.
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

/**
 * Styled in the primary color and semibold so the agree action stands out from cancel.
 */
@Composable
private fun AgreeLabel(t: Texts) = Text(
    t.t("ownkey.consent.agree"),
    color = MaterialTheme.colorScheme.primary,
    fontWeight = FontWeight.SemiBold,
)

/**
 * Label for the row that cancels the consent sheet.
 */
@Composable
private fun CancelLabel(t: Texts) = Text(t.t("common.cancel"))

/**
 * Agreeing hands the possibly null run to model.allowOwnKey. Cancelling only dismisses the sheet
 * and grants nothing.
 */
@Composable
private fun ColumnScope.ConsentActions(model: CheckModel, run: CheckRun?, t: Texts) {
    // Tapping this row gives consent through allowOwnKey.
    ListRow(onClick = { model.allowOwnKey(run) }) {
        AgreeLabel(t)
    }
    // This row only dismisses the sheet; the run is left unchanged.
    ListRow(onClick = { model.dismiss(Sheet.OwnKeyConsent) }, false) {
        CancelLabel(t)
    }
}

// -- Settings section ---------------------------------------------------------------------------

/**
 * The settings section where the owner manages their own provider API key. It is shown only when
 * `ownKeyOffered` is set.
 */
@Composable
fun OwnKeySettingsSection(model: CheckModel) {
    val t = model.texts
    // When the feature is not offered, the whole section and the delete dialog are left out.
    if (!model.ownKeyOffered) return
    // Observe revision so the stored key state re-reads after a save or removal.
    model.revision
    val settings = model.ownKeySettings
    // Which of the owner's own provider accounts is in use.
    val provider = settings.provider
    // The model stored for the current provider. The rows below compare it with the provider's
    // default and use it for the key test.
    val chosen = settings.model(provider)
    // hasKey decides whether the switch, the test row, the status flag and the delete row appear.
    val hasKey = settings.hasKey(provider)

    // The API-key draft is held only in composition memory.
    val draft = remember { mutableStateOf("") }
    // The notice is a message paired with an error flag. Null means no notice row is shown.
    val notice = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // True while a key test coroutine is running; it disables the test row and shows a spinner.
    val testing = remember { mutableStateOf(false) }
    // The last test outcome, cleared whenever the key, the draft or the model changes.
    val tested = remember { mutableStateOf<OwnKeyKeyTester.Outcome?>(null) }
    // Controls whether the delete confirmation dialog is shown.
    val confirmsDelete = remember { mutableStateOf(false) }
    val modelMenu = remember { mutableStateOf(false) }
    val limitMenu = remember { mutableStateOf(false) }
    // Key tests run in this composition-bound scope, so they are cancelled if the section leaves
    // composition.
    val scope = rememberCoroutineScope()

    Section(
        header = t.t("settings.own_key"),
        footer = { ownKeySettingsFooter(t, provider) },
    ) {
        // All rows are drawn in the Section's column scope, passed as `this`, and they share the
        // remembered states declared above.
        OwnKeySettingsRows(settings, provider, hasKey, model, scope, chosen, t, modelMenu, tested, draft, notice, testing, confirmsDelete, limitMenu, this)

        // The notice row is red for errors and a fixed green-tinted color for success.
        notice.value?.let { (message, isError) ->
            ListRow(onClick = null, divider = false) {
                Text(message, color = if (isError) Color.Red else Color(0xFF2E7D32))
            }
        }
    }

    // The dialog exists only while confirmsDelete is true. Dismissing it by tapping outside resets
    // the flag, just as cancel does.
    if (confirmsDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmsDelete.value = false },
            title = { Text(t.t("ownkey.delete")) },
            text = { deleteConfirmText(t) },
            confirmButton = { deleteKeyButton(settings, provider, model, notice, tested, confirmsDelete, t) },
            dismissButton = { cancelButton(confirmsDelete, t) },
        )
    }
}

/**
 * Inline helper that draws the settings rows in order inside the section's column. It works by
 * reading and writing the MutableStates it receives, so it owns none of its own state apart from
 * the remembered click lambdas.
 */
@Composable
private inline fun OwnKeySettingsRows(settings: OwnKeySettings, provider: OwnKeyProvider, hasKey: Boolean, model: CheckModel, scope: CoroutineScope, chosen: OwnKeyModel, t: Texts, modelMenu: MutableState<Boolean>, tested: MutableState<OwnKeyKeyTester.Outcome?>, draft: MutableState<String>, notice: MutableState<Pair<String, Boolean>?>, testing: MutableState<Boolean>, confirmsDelete: MutableState<Boolean>, limitMenu: MutableState<Boolean>, section: ColumnScope) = section.run {
    // A fixed explanatory note, drawn as a row with no click action.
    ListRow(onClick = null) {
        Text(t.t("ownkey.note"), color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
    }
    // Shows the provider's key display text, with no click action.
    ListRow(onClick = null) {
        Text(provider.keyDisplay, style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // Without a saved key only the label is shown, without the switch.
    if (hasKey) {
        ListRow(onClick = null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(t.t("ownkey.enabled"), modifier = Modifier.weight(1f))
                // The switch reflects the stored enabled flag and writes changes back through the
                // toggle helper.
                Switch(
                    checked = settings.isEnabled,
                    onCheckedChange = { ownKeySettingsSectionToggle(settings, model, it) },
                )
            }
        }
    }

    // The model this Check would use - the app's default unless the user chose another.
    // It opens a menu of this provider's models.
    val onModel = remember {
        { modelMenu.value = true }
    }
    // Tapping anywhere on the row opens the model menu anchored inside the picker.
    ListRow(onClick = onModel) {
        ownKeyModelPicker(t, chosen, provider, modelMenu, settings, model, tested)
    }
    // Says whether the chosen model carries the supported mark, or points to the default model.
    ListRow(onClick = null) {
        ownKeyModelNote(provider, chosen, t)
    }
    // The key in use. It can be re-pasted or deleted below.
    settings.key(provider)?.let { stored ->
        ListRow(onClick = null) { ownKeyMaskedKey(t, stored) }
    }
    // Every edit clears the notice and the test result, so stale messages never sit next to new
    // input.
    ListRow(onClick = null) {
        PasswordTextField(
            value = draft.value,
            onValueChange = {
                draft.value = it
                notice.value = null
                tested.value = null
            },
            label = { ownKeyReplaceOrPasteLabel(t, hasKey) },
            supportingText = { Text(t.t("ownkey.keyHint")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
    // A whitespace-only draft keeps the button disabled; the draft is trimmed again when it is
    // saved.
    ListRow(onClick = null) {
        Button(
            onClick = { ownKeySaveKey(settings, provider, t, model, draft, notice, tested) },
            enabled = draft.value.isNotBlank(),
        ) { ownKeySaveLabel(t) }
    }
    // The test row needs both a saved key and a tester offered by the platform.
    if (hasKey) {
        model.platform.ownKeyTester?.let { tester ->
            // No click while a test is running.
            val onTest = if (testing.value) null else remember(settings, provider, scope, tester, chosen, model) {
                { startKeyTest(settings, provider, scope, testing, tester, chosen, model, tested) }
            }
            ListRow(onClick = onTest) {
                ownKeyTestRow(t, testing)
            }
        }
        // Shows the latest test outcome, if there is one.
        tested.value?.let { outcome ->
            ListRow(onClick = null) {
                ownKeyTestResult(outcome, t, chosen)
            }
        }
        // A saved key marked invalid is flagged, unless a test result is already on screen.
        if (settings.status(provider) == OwnKeySettings.KeyStatus.INVALID &&
            tested.value == null) {
            ListRow(onClick = null) {
                ownKeyInvalidStatus(t)
            }
        }
        // Tapping only opens the confirmation dialog; the delete itself happens in
        // deleteKeyButton.
        val onConfirmDelete = remember {
            { confirmsDelete.value = true }
        }
        ListRow(onClick = onConfirmDelete) {
            ownKeyDeleteLabel(t)
        }
    }
    // Open the provider's key page.
    val onOpenKeyPage = remember(model, provider) {
        { model.platform.openUrl(provider.keyPage) }
    }
    ListRow(onClick = onOpenKeyPage) {
        ownKeyPageLabel(t, provider)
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
                // Exact Double matching decides whether the current limit is one of the offered
                // choices. If it is not, it is added and the list is sorted. For example,
                // illustrative choices [1, 5, 10] with a stored 2.5 become [1, 2.5, 5, 10].
                val chips = if (settings.limitUSD in LIMIT_CHOICES_USD) LIMIT_CHOICES_USD
                            else (LIMIT_CHOICES_USD + settings.limitUSD).sorted()
                // Each choice closes the menu. The limit is stored only when a key is saved for
                // the settings' provider.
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

/** The provider's privacy and cost notes under the section. */
@Composable
private fun ownKeySettingsFooter(t: Texts, provider: OwnKeyProvider) {
    // Both footer lines name the provider: the first covers privacy and the second covers cost.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FooterText(t.f("android.ownkey.footer.privacy", provider.name))
        FooterText(t.f("ownkey.footer.cost", provider.name))
    }
}

/**
 * The flag is persisted first, and model.changed() then lets the section read the new state.
 */
private fun ownKeySettingsSectionToggle(settings: OwnKeySettings, model: CheckModel, enabled: Boolean) {
    settings.setEnabled(enabled)
    model.changed()
}

/** A single-line field whose text is masked, with autocorrect off, for pasting a key. */
@Composable
private fun PasswordTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: @Composable () -> Unit,
    supportingText: @Composable () -> Unit,
    singleLine: Boolean,
    modifier: Modifier = Modifier,
) {
    // Masks the text and turns off autocorrect, with a password keyboard type, so the pasted key
    // is not shown or altered.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = label,
        supportingText = supportingText,
        singleLine = singleLine,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            autoCorrectEnabled = false,
        ),
        modifier = modifier,
    )
}

/** The models the user may pick for [provider]. */
private fun availableModels(provider: OwnKeyProvider): List<OwnKeyModel> = provider.models

/** The model picker: shows the chosen model and a dropdown menu to pick another one. */
@Composable
private fun ownKeyModelPicker(
    t: Texts, chosen: OwnKeyModel, provider: OwnKeyProvider,
    modelMenu: MutableState<Boolean>, settings: OwnKeySettings, model: CheckModel,
    tested: MutableState<OwnKeyKeyTester.Outcome?>,
) {
    // The Box gives the dropdown an anchor at the label.
    Box {
        LabeledValue(
            t.t("ownkey.model"),
            if (chosen == provider.defaultModel) t.f("ownkey.model.recommended", chosen.name) else chosen.name,
        )
        DropdownMenu(
            expanded = modelMenu.value,
            onDismissRequest = { modelMenu.value = false },
        ) {
            ownKeyMenuContent(provider, settings, model, t, tested, modelMenu)
        }
    }
}

/** The model menu's items. */
@Composable
private fun ownKeyMenuContent(
    provider: OwnKeyProvider, settings: OwnKeySettings, model: CheckModel, t: Texts,
    tested: MutableState<OwnKeyKeyTester.Outcome?>, modelMenu: MutableState<Boolean>,
) {
    // Picking a model always closes the menu and drops the test result. The choice is stored only
    // when a key is saved for this provider.
    availableModels(provider).forEach { m ->
        DropdownMenuItem(
            text = { Text(m.name) },
            onClick = {
                modelMenu.value = false
                tested.value = null // a test result describes the previous model
                if (model.hasStoredKey(provider)) model.chooseOwnKeyModel(m)
            },
        )
    }
}

/** Note under the model picker: whether the chosen model carries the supported mark. */
@Composable
private fun ownKeyModelNote(provider: OwnKeyProvider, chosen: OwnKeyModel, t: Texts) {
    // OwnKeyProviders decides whether the chosen model shows the supported mark. The other note
    // also names the default model as an alternative.
    FooterText(
        if (OwnKeyProviders.showsSupportedMark(provider, chosen)) {
            t.f("ownkey.model.note.supported", chosen.name)
        } else {
            t.f("ownkey.model.note.no_supported", chosen.name, provider.defaultModel.name)
        },
    )
}

@Composable
private fun ownKeyMaskedKey(t: Texts, key: String) {
    // Only the masked form of the stored key is displayed.
    LabeledValue(t.t("ownkey.key"), OwnKeyMask.masked(key))
}

@Composable
private fun ownKeyReplaceOrPasteLabel(t: Texts, hasKey: Boolean) {
    // The label reads "replace" when a key is stored and "paste" otherwise.
    Text(t.t(if (hasKey) "ownkey.key.replace" else "ownkey.key.paste"))
}

/** Saves the trimmed draft key, reports whether it has the provider's key shape, and clears the draft and test result. */
private fun ownKeySaveKey(
    settings: OwnKeySettings, provider: OwnKeyProvider, t: Texts, model: CheckModel,
    draft: MutableState<String>, notice: MutableState<Pair<String, Boolean>?>,
    tested: MutableState<OwnKeyKeyTester.Outcome?>,
) {
    // Trimming removes surrounding whitespace picked up while pasting.
    val key = draft.value.trim()
    // The key is saved before its shape is checked, so a key with an unexpected shape is still
    // stored but flagged as an error. The error names the provider's first key prefix. Any
    // exception from this block turns into the save-failed notice instead.
    notice.value = try {
        settings.saveKey(key, provider)
        if (provider.accepts(key)) {
            t.t("android.ownkey.key.saved") to false
        } else {
            (t.f("ownkey.key.shape", provider.name, provider.keyPrefixes.first()) to true)
        }
    } catch (error: Exception) {
        t.t("android.ownkey.key.save_failed") to true
    }
    // Whether or not the save succeeded, the draft and the old test result are cleared, and the
    // model is told to refresh.
    draft.value = ""
    tested.value = null
    model.changed()
}

@Composable
private fun RowScope.ownKeySaveLabel(t: Texts) {
    // Label for the button that saves the draft key.
    Text(t.t("ownkey.key.save"))
}

private fun startKeyTest(
    settings: OwnKeySettings,
    provider: OwnKeyProvider,
    scope: CoroutineScope,
    testing: MutableState<Boolean>,
    tester: OwnKeyKeyTester,
    chosen: OwnKeyModel,
    model: CheckModel,
    tested: MutableState<OwnKeyKeyTester.Outcome?>,
) {
    // Without a stored key the test does not start, and the testing flag stays false.
    val key = settings.key(provider) ?: return
    // Setting the flag before launching disables the row at once, which stops a second tap from
    // starting a parallel test.
    testing.value = true
    scope.launch {
        // The result and testing states are handed to the test routine together with the stored
        // key and the chosen model.
        runOwnKeyTest(tester, provider, chosen, key, settings, model, tested, testing)
    }
}

// ── Key test ────────────────────────────────────────────────────────────────

@Composable
private fun ownKeyTestRow(t: Texts, testing: MutableState<Boolean>) {
    // The label fills the row, and a small spinner appears at its end while a test is running.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = t.t("ownkey.key.test"),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.primary,
        )
        if (testing.value) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        }
    }
}

@Composable
private fun ownKeyTestResult(outcome: OwnKeyKeyTester.Outcome, t: Texts, chosen: OwnKeyModel) {
    // Each outcome maps to a text and an ok flag. Only Works counts as ok; a failed test shows the
    // failure's own message.
    val (text, ok) = when (outcome) {
        OwnKeyKeyTester.Outcome.Works ->
            t.f("ownkey.test.works", chosen.name) to true
        OwnKeyKeyTester.Outcome.ModelUnavailable ->
            t.f("ownkey.test.not_available", chosen.name) to false
        is OwnKeyKeyTester.Outcome.Failed ->
            t.t(outcome.failure.messageKey) to false
    }
    // Green marks a key that works; orange marks any other outcome.
    Text(text, color = if (ok) Tints.green else Tints.orange, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun ownKeyInvalidStatus(t: Texts) {
    // The invalid-status warning, shown in orange small text.
    Text(t.t("ownkey.status.invalid"), color = Tints.orange, style = MaterialTheme.typography.bodySmall)
}

// ── Key actions ─────────────────────────────────────────────────────────────

@Composable
private fun ownKeyDeleteLabel(t: Texts) {
    // The delete label is red to mark it as a destructive action.
    Text(t.t("ownkey.key.delete"), color = Tints.red)
}

@Composable
private fun ownKeyPageLabel(t: Texts, provider: OwnKeyProvider) {
    // The link label names the provider, in the primary color.
    Text(t.f("ownkey.key.page", provider.name), color = MaterialTheme.colorScheme.primary)
}

// Confirm button of the remove-key dialog: deletes the stored key, clears the notice and the test
// result, closes the dialog and tells the model that the settings changed.
@Composable
private fun deleteKeyButton(
    settings: OwnKeySettings,
    provider: OwnKeyProvider,
    model: CheckModel,
    notice: MutableState<Pair<String, Boolean>?>,
    tested: MutableState<OwnKeyKeyTester.Outcome?>,
    confirmsDelete: MutableState<Boolean>,
    t: Texts,
) {
    // The order matters: the key is deleted, the notice and test result that referred to it are
    // cleared, the dialog is closed, and then the model re-reads the stored state.
    TextButton(
        onClick = {
            settings.deleteKey(provider)
            notice.value = null
            tested.value = null
            confirmsDelete.value = false
            model.changed()
        },
    ) {
        Text(t.t("ownkey.key.delete"), color = Tints.red)
    }
}

// Dismiss button of the remove-key dialog: closes it without deleting anything.
@Composable
private fun cancelButton(confirmsDelete: MutableState<Boolean>, t: Texts) {
    // Only resets the dialog flag; no stored data changes.
    TextButton(onClick = { confirmsDelete.value = false }) {
        Text(t.t("common.cancel"))
    }
}

@Composable
private fun deleteConfirmText(t: Texts) {
    // Body text of the delete confirmation dialog.
    Text(t.t("ownkey.key.delete.confirm"))
}

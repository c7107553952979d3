/*
 * Builds the settings sheet as a lazy column of sections, each reading its values from CheckModel
 * and writing changes back through the model's setters. Settings are plain values rather than
 * compose state, so each piece that shows one reads model.revision to be recomposed when a setter
 * changes it. The model section shows one of four cases: low memory, busy, installed, or any other
 * install state. The account section runs its suspend actions in a coroutine scope tied to the
 * composition, and account deletion goes through a confirmation dialog first.
 */
package com.bradania.check.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.check.app.AppLanguage
import com.bradania.check.app.JudgeModelFile
import com.bradania.check.app.JudgeModelGate
import com.bradania.check.app.LocalModelStore
import com.bradania.check.app.PurchaseActivity
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The settings: language, what is shared and looked up, the on-device model, the own key, the
 * account, the licences and the version.
 */
@Composable
fun SettingsSheet(model: CheckModel) {
    // t.t looks up a text by its key and t.f formats one with an argument; every label below goes
    // through them.
    val t = model.texts
    // Settings are not compose state; reading the revision re-reads them after a switch moves.
    model.revision
    // The model store checks what is on disk each time the settings open.
    LaunchedEffect(Unit) { model.platform.models.refresh() }
    // Closing the sheet dismisses Sheet.Settings on the model.
    SheetPage(t.t("settings.title"), onClose = { model.dismiss(Sheet.Settings) }) {
        // Whatever width readable(720) gives the column, this full-size box keeps it at the top
        // centre.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            LazyColumn(Modifier.readable(720)) {
                item { LanguageSection(model) }
                // Each lazy item recomposes on its own, so the revision read in the sheet body
                // does not reach the item's content; the item reads revision itself.
                item {
                    // Observe revision so the switch redraws after each change.
                    model.revision
                    Section(footer = { Text(t.t("settings.share_usage.footer")) }) {
                        SwitchRow(t.t("settings.share_usage"), model.settings.shareUsage, divider = false) { model.setShareUsage(it) }
                    }
                }
                // This is the same per-item revision read as the usage switch above, here for the
                // online look-up switch.
                item {
                    model.revision
                    Section(footer = { Text(t.t("welcome.privacy.references")) }) {
                        SwitchRow(t.t("settings.look_up_online"), model.settings.lookUpOnline, divider = false) {
                            model.setLookUpOnline(it)
                        }
                    }
                }
                // Where the model is not offered at all, its section is left out.
                if (model.modelOffered) item { ModelSection(model) }
                // The own-key and account sections are always present, unlike the model section.
                item { OwnKeySettingsSection(model) }
                item { AccountSection(model) }
                // Licences open as their own sheet, and version and build come from the platform's
                // client info; only the last row drops its divider.
                item {
                    Section {
                        ListRow(onClick = { model.present(Sheet.Licenses) }) { Text(t.t("licenses.title")) }
                        ListRow { LabeledValue(t.t("settings.version"), model.platform.client.version) }
                        ListRow(divider = false) { LabeledValue(t.t("settings.build"), model.platform.client.build) }
                    }
                }
            }
        }
    }
}

/** The language menu: the system's languages first, then each language by its own name. */
@Composable
private fun LanguageSection(model: CheckModel) {
    val t = model.texts
    // The menu's open flag is held with remember, so it belongs to this composition only and
    // starts closed when the section is composed again.
    var open by remember { mutableStateOf(false) }
    Section {
        ListRow(onClick = { open = true }, divider = false) {
            Box {
                // A null language means the app follows the system, and it is shown with the same
                // system label as the first menu entry.
                LabeledValue(t.t("settings.language"), model.settings.language?.endonym ?: t.t("settings.language.system"))
                // The menu sits in the same Box as the row's label, so it opens anchored to that
                // row.
                DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                    // The system entry passes null to setLanguage; every entry closes the menu
                    // before it applies its choice.
                    DropdownMenuItem(
                        text = { Text(t.t("settings.language.system")) },
                        onClick = {
                            open = false
                            model.setLanguage(null)
                        },
                    )
                    // The order is whatever LanguageEndonymComparator gives; the system entry
                    // above is added separately, so it stays first.
                    AppLanguage.entries.sortedWith(LanguageEndonymComparator()).forEach { language ->
                        DropdownMenuItem(
                            text = { Text(language.endonym) },
                            onClick = {
                                open = false
                                model.setLanguage(language)
                            },
                        )
                    }
                }
            }
        }
    }
}

/** The on-device model: its install state and the actions it allows, and whether it judges. */
@Composable
private fun ModelSection(model: CheckModel) {
    val t = model.texts
    val models = model.platform.models
    // modelState is held in a local val, so the type checks below smart-cast it and Downloading
    // exposes its fraction.
    val state = model.modelState
    Section(header = t.t("settings.model"), footer = { Text(t.t("settings.model.footer")) }) {
        // "2.5 GB" whatever the locale, as the model store writes sizes.
        val size = "%.1f GB".format(Locale.ROOT, JudgeModelFile.BYTES / 1e9)
        // The size row is shown in every state, including low memory, because it comes before the
        // early return.
        ListRow { LabeledValue(JudgeModelFile.DISPLAY_NAME, size) }
        // On low memory only a note is shown, and return@Section ends the section's content, so no
        // install, switch or remove row appears.
        if (model.modelAvailability == JudgeModelGate.Availability.LOW_MEMORY) {
            ListRow(divider = false) { Text(t.t("settings.model.low_memory"), color = Tints.secondary()) }
            return@Section
        }
        when {
            // Any busy state that is not Downloading is shown as verifying, with an indeterminate
            // bar.
            state.isBusy() -> ListRow(divider = false) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (state is LocalModelStore.State.Downloading) {
                        Text(t.t("settings.model.downloading"))
                        // fraction is converted to Float for the indicator, whose progress runs
                        // from 0 to 1; the lambda lets the bar read it when it draws.
                        LinearProgressIndicator(progress = { state.fraction.toFloat() }, modifier = Modifier.fillMaxWidth())
                    } else {
                        Text(t.t("settings.model.verifying"))
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                    // Cancel is offered in both busy forms and goes straight to the store.
                    TextButton(onClick = { models.cancel() }) { Text(t.t("common.cancel")) }
                }
            }
            // Once the model is installed, the switch sets whether it is used, and the remove row
            // deletes it through the store.
            state is LocalModelStore.State.Installed -> {
                // Observe revision so the switch redraws after each change.
                model.revision
                SwitchRow(t.t("settings.model.use"), model.settings.useModel) { model.setUseModel(it) }
                ListRow(onClick = { models.remove() }, divider = false) {
                    Text(t.t("settings.model.remove"), color = Tints.red)
                }
            }
            else -> {
                // A failed install says why, and can be tried again.
                (state as? LocalModelStore.State.Failed)?.let { failed ->
                    ListRow {
                        // With an argument the message is formatted by t.f from messageKey and
                        // that argument; without one, the key is looked up plainly.
                        Text(
                            failed.argument?.let { t.f(failed.messageKey, it) } ?: t.t(failed.messageKey),
                            color = Tints.red,
                        )
                    }
                }
                // The install row shows for a failure and for any other state that is neither busy
                // nor installed, so a failed install can be tried again from here.
                ListRow(onClick = { models.install() }, divider = false) {
                    Text(t.t("settings.model.install"), color = MaterialTheme.colorScheme.primary)
                }
            }
        }
    }
}

/** The account: the purchase state, signing in and out, restoring, and the way to Pro. */
@Composable
private fun AccountSection(model: CheckModel) {
    val t = model.texts
    val purchase = model.purchase
    // The scope is tied to this composition, so actions launched from it are cancelled if the
    // section leaves composition.
    val scope = rememberCoroutineScope()
    // Tapping delete only raises this flag; the dialog below reads it and starts the deletion.
    var confirmsDelete by remember { mutableStateOf(false) }
    Section(header = t.t("settings.account")) {
        ListRow {
            // The edition reads model.isPro, while the owned note below reads purchase.ownsPro;
            // they are separate flags and are shown separately.
            LabeledValue(
                t.t("settings.account.edition"),
                t.t(if (model.isPro) "settings.account.pro" else "settings.account.free"),
            )
        }
        if (purchase.ownsPro) ListRow { Text(t.t("settings.account.owned"), color = Tints.secondary()) }
        // The unlock and family-code rows are offered only while the app is not Pro.
        if (!model.isPro) {
            ListRow(onClick = { model.present(Sheet.Paywall("settings")) }) { ActionText(t.t("free.unlock")) }
            ListRow(onClick = { model.present(Sheet.FamilyCode) }) { ActionText(t.t("family_code.open")) }
        }
        val email = purchase.signedInEmail
        // A non-null email means the user is signed in: the sign-out and delete rows take the
        // place of the sign-in row.
        if (email != null) {
            ListRow { LabeledValue(t.t("settings.account.signed_in"), email) }
            ListRow(onClick = { scope.launch { signOutAction(model) } }) { ActionText(t.t("settings.account.sign_out")) }
            ListRow(onClick = { confirmsDelete = true }) { Text(t.t("settings.account.delete"), color = Tints.red) }
        } else {
            ListRow(onClick = { model.present(Sheet.EmailSignIn) }) { ActionText(t.t("settings.account.sign_in")) }
        }
        // On this build a payment that is still settling shows as the awaiting activity.
        if (purchase.pendingPayment || purchase.activity == PurchaseActivity.AwaitingPayment) {
            // Either pending flag shows this one row; tapping it launches checkPaymentNow in the
            // section's scope.
            ListRow(onClick = { scope.launch { checkPaymentNow(model) } }) {
                Column {
                    Text(t.t("purchase.notice.pending"))
                    ActionText(t.t("purchase.check_payment"))
                }
            }
        }
        // The link row appears only when the purchase state offers a link; linkMessage below is a
        // text key that goes through t.t.
        if (purchase.offersLink) {
            ListRow(onClick = { model.linkPlayPurchase() }) { ActionText(t.t("settings.account.link")) }
        }
        purchase.linkMessage?.let { ListRow { Text(t.t(it), color = Tints.secondary()) } }
        // While purchase.busy is set the row gets a null onClick, so no second restore can start
        // during one; its divider is drawn only when an outcome row follows it.
        ListRow(onClick = if (purchase.busy) null else ({ scope.launch { restoreAction(model) } }), divider = purchase.restoreOutcome != null) {
            ActionText(t.t("purchase.restore"))
        }
        // restoreOutcome carries the message key for the last restore's result.
        purchase.restoreOutcome?.let { ListRow(divider = false) { Text(t.t(it.messageKey), color = Tints.secondary()) } }
    }
    // The dialog sits outside the Section, so it is not laid out as a row; confirming clears the
    // flag first and then launches deleteAccountAction, while dismissing or cancelling only clears
    // the flag.
    if (confirmsDelete) {
        AlertDialog(
            onDismissRequest = { confirmsDelete = false },
            title = { Text(t.t("settings.account.delete")) },
            text = { Text(t.t("settings.account.delete.confirm")) },
            confirmButton = {
                TextButton(onClick = {
                    confirmsDelete = false
                    scope.launch { deleteAccountAction(model) }
                }) { Text(t.t("settings.account.delete"), color = Tints.red) }
            },
            dismissButton = { TextButton(onClick = { confirmsDelete = false }) { Text(t.t("common.cancel")) } },
        )
    }
}

/** A label with a switch at its end. */
@Composable
private fun SwitchRow(label: String, checked: Boolean, divider: Boolean = true, onChange: (Boolean) -> Unit) {
    ListRow(divider = divider) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the label all the free width, which pushes the switch to the row's
            // end.
            Text(label, Modifier.weight(1f))
            Switch(checked = checked, onCheckedChange = onChange)
        }
    }
}

/** A row's text in the tint of a tappable action. */
@Composable
internal fun ActionText(text: String) {
    // It uses the primary colour, the same tint the install row applies directly.
    Text(text, color = MaterialTheme.colorScheme.primary)
}

package com.bradania.check.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.bradania.check.app.OwnKeyMask
import com.bradania.check.app.OwnKeyModel
import com.bradania.check.app.OwnKeyProvider
import com.bradania.check.app.OwnKeyProviders
import com.bradania.check.app.OwnKeySettings
import com.bradania.check.app.Texts

/** The model picker: shows the chosen model and a dropdown menu to pick another one. */
@Composable
private fun ownKeyModelPicker(
    t: Texts, chosen: OwnKeyModel, provider: OwnKeyProvider,
    modelMenu: MutableState<Boolean>, settings: OwnKeySettings, model: CheckModel,
    tested: MutableState<OwnKeyKeyTester.Outcome?>,
) {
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

/** Note under the model picker: whether the chosen model carries the supported mark. */
@Composable
private fun ownKeyModelNote(provider: OwnKeyProvider, chosen: OwnKeyModel, t: Texts) {
    FooterText(
        if (OwnKeyProviders.showsSupportedMark(provider, chosen)) {
            t.f("ownkey.model.note.supported", chosen.name)
        } else {
            // Without the supported mark, the note also names the provider's default model.
            t.f("ownkey.model.note.no_supported", chosen.name, provider.defaultModel.name)
        },
    )
}

@Composable
private fun ownKeyMaskedKey(t: Texts, key: String) {
    // The stored key is shown only in masked form.
    LabeledValue(t.t("ownkey.key"), OwnKeyMask.masked(key))
}

private fun ownKeyDraftChanged(draft: MutableState<String>, value: String) {
    draft.value = value
}

@Composable
private fun ownKeyKeyLabel(t: Texts) {
    Text(t.t("ownkey.key"))
}

@Composable
private fun ownKeyReplaceOrPasteLabel(t: Texts, hasKey: Boolean) {
    Text(t.t(if (hasKey) "ownkey.key.replace" else "ownkey.key.paste"))
}

/** Saves the trimmed draft key, reports whether it has the provider's key shape, and clears the draft and test result. */
private fun ownKeySaveKey(
    settings: OwnKeySettings, provider: OwnKeyProvider, t: Texts, model: CheckModel,
    draft: MutableState<String>, notice: MutableState<Pair<String, Boolean>?>,
    tested: MutableState<OwnKeyKeyTester.Outcome?>,
) {
    val key = draft.value.trim()
    // The Boolean in the notice pair is true for a warning or failure and false for plain success.
    notice.value = try {
        settings.saveKey(key, provider)
        // A key of the wrong shape is still kept; it only switches the notice to a warning that
        // names the provider's first key prefix.
        if (provider.accepts(key)) {
            t.t("android.ownkey.key.saved") to false
        } else {
            (t.f("ownkey.key.shape", provider.name, provider.keyPrefixes.first()) to true)
        }
    } catch (error: Exception) {
        t.t("android.ownkey.key.save_failed") to true
    }
    // The draft and the last test result are cleared even when saving failed, since that result
    // belonged to the previous key.
    draft.value = ""
    tested.value = null
    model.changed()
}

@Composable
private fun RowScope.ownKeySaveLabel(t: Texts) {
    Text(t.t("ownkey.key.save"))
}

package com.bradania.check.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.bradania.check.app.OwnKeyProvider
import com.bradania.check.app.OwnKeySettings
import com.bradania.check.app.Texts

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
    // Notice and tested are cleared after deleting so no message or test outcome about the removed
    // key stays on screen; model.changed() runs last, once the key is gone.
    TextButton(
        onClick = {
            settings.deleteKey(provider)
            notice.value = null
            tested.value = null
            confirmsDelete.value = false
            model.changed()
        },
    ) {
        // Red sets the destructive action apart from cancel.
        Text(t.t("ownkey.key.delete"), color = Tints.red)
    }
}

// Dismiss button of the remove-key dialog: closes it without deleting anything.
@Composable
private fun cancelButton(confirmsDelete: MutableState<Boolean>, t: Texts) {
    TextButton(onClick = { confirmsDelete.value = false }) {
        Text(t.t("common.cancel"))
    }
}

/**
 * Body text of the remove-key dialog.
 */
@Composable
private fun deleteConfirmText(t: Texts) {
    Text(t.t("ownkey.key.delete.confirm"))
}

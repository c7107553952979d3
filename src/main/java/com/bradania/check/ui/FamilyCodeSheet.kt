/*
 * Lets the user type a family code, reformats it as they type, and asks the purchase store whether
 * it is valid. The field passes every edit through FamilyCode.display and clears any earlier
 * answer, and the check button unlocks only when FamilyCode.canonical accepts the text.
 * familyCodeSheetCheck shares the checking and outcome states with the sheet. It raises checking,
 * clears the outcome, then fills the outcome from the store before lowering checking again.
 */
package com.bradania.check.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.check.app.FamilyCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A family code typed by hand and checked with the store; the store's answer is shown below it. */
@Composable
fun FamilyCodeSheet(model: CheckModel) {
    val t = model.texts
    val scope = rememberCoroutineScope()
    val typed = rememberDraft()
    val checking = remember { mutableStateOf(false) }
    // Null means there is no answer to show, either before a check or after the code was edited.
    val outcome = remember { mutableStateOf<FamilyCode.Outcome?>(null) }
    SheetPage(t.t("family_code.title"), onClose = { model.dismiss(Sheet.FamilyCode) }) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            Column(Modifier.readable(560).padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(t.f("family_code.lead", FamilyCode.LENGTH))
                OutlinedTextField(
                    value = typed.value,
                    // A complete code is shown in its dash-grouped form; a new edit drops the old answer.
                    onValueChange = {
                        typed.value = FamilyCode.display(it)
                        outcome.value = null
                    },
                    label = { Text(t.t("family_code.field")) },
                    singleLine = true,
                    enabled = !checking.value,
                    modifier = Modifier.fillMaxWidth(),
                )
                Button(
                    onClick = familyCodeCheckAction(scope, checking, typed, outcome, model),
                    enabled = !checking.value && FamilyCode.canonical(typed.value) != null,
                ) {
                    if (checking.value) CircularProgressIndicator(Modifier.size(18.dp))
                    else Text(t.t("family_code.check"))
                }
                // An accepted code is shown in green and every other outcome in red, each by its
                // own text key.
                outcome.value?.let {
                    Text(
                        t.t(FamilyCode.messageKey(it)),
                        color = if (it is FamilyCode.Outcome.Accepted) Tints.green else Tints.red,
                    )
                }
            }
        }
    }
}

/**
 * Checks [typed] with the purchase store in [scope]: [checking] holds while the store answers,
 * and the answer lands in [outcome].
 */
internal fun familyCodeSheetCheck(
    scope: CoroutineScope,
    checking: MutableState<Boolean>,
    typed: MutableState<String>,
    outcome: MutableState<FamilyCode.Outcome?>,
    model: CheckModel,
) {
    // Raised before the launch, so the field and the button are disabled at once.
    checking.value = true
    outcome.value = null
    scope.launch {
        // typed is read inside the coroutine, but the field is disabled while checking, so it
        // still holds the text the check was started with.
        outcome.value = model.platform.purchases.checkFamilyCode(typed.value)
        checking.value = false
    }
}

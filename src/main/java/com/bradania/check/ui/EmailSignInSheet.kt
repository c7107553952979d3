/*
 * Walks the user through signing in with a code sent by e-mail, in two steps held in one sheet.
 * The atCode flag picks the step: false shows the address field and its send button, and true
 * shows the code field, its submit button and a resend link. Each main button sets busy before
 * launching its request on the sheet's coroutine scope. The launched functions receive the draft
 * and flag states, and they are the only code here that can clear busy, move to the code step or
 * set a problem.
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Sign-in with an e-mailed code: the address first, then the code sent to it. Signing in closes
 * the sheet.
 */
@Composable
fun EmailSignInSheet(model: CheckModel) {
    val t = model.texts
    val store = model.platform.purchases
    val scope = rememberCoroutineScope()
    val email = rememberDraft()
    val code = rememberDraft()
    // The key of the last problem, null when there is none.
    val problem = remember { mutableStateOf<String?>(null) }
    // True while a request from either main button is out; it disables both fields, both main
    // buttons and the resend link.
    val busy = remember { mutableStateOf(false) }
    // Only requestEmailSignInCode is given this flag, so only it can move the sheet between the
    // address step and the code step.
    val atCode = remember { mutableStateOf(false) }
    SheetPage(t.t("sign_in.title"), onClose = { model.dismiss(Sheet.EmailSignIn) }) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            Column(Modifier.readable(560).padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                if (!atCode.value) {
                    Text(t.t("sign_in.lead"))
                    OutlinedTextField(
                        value = email.value,
                        onValueChange = { email.value = it },
                        label = { Text(t.t("sign_in.email")) },
                        singleLine = true,
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    BusyButton(t.t("sign_in.send"), busy.value, email.value.isNotBlank()) {
                        // Set before the launch, so the button turns to progress and cannot be
                        // pressed again before the coroutine starts.
                        busy.value = true
                        scope.launch { requestEmailSignInCode(store, email, problem, busy, atCode) }
                    }
                } else {
                    // The address is trimmed only for display; the draft keeps whatever spacing
                    // was typed.
                    Text(t.f("sign_in.code.sent", email.value.trim()))
                    OutlinedTextField(
                        value = code.value,
                        onValueChange = { code.value = it },
                        label = { Text(t.t("sign_in.code")) },
                        singleLine = true,
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    BusyButton(t.t("sign_in.submit"), busy.value, code.value.isNotBlank()) {
                        busy.value = true
                        scope.launch { redeemEmailSignInCode(store, model, email, code, problem, busy) }
                    }
                    // Resending is not handed busy, so it shows no progress and leaves the fields
                    // enabled while it runs.
                    TextButton(
                        onClick = { scope.launch { requestEmailSignInCodeAgain(store, email, problem) } },
                        enabled = !busy.value,
                    ) { Text(t.t("sign_in.again")) }
                }
                // problem holds a text key, not a message, so it is looked up through the texts
                // like every other label.
                problem.value?.let { Text(t.t(it), color = Tints.red) }
            }
        }
    }
}

/** A button that shows progress in place of its label while [busy]. */
@Composable
private fun BusyButton(label: String, busy: Boolean, ready: Boolean, onClick: () -> Unit) {
    // Disabled while busy and until ready, so a blank field cannot be sent.
    Button(onClick = onClick, enabled = !busy && ready) {
        if (busy) CircularProgressIndicator(Modifier.size(18.dp)) else Text(label)
    }
}

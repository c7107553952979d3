package com.bradania.check.ui

import androidx.compose.runtime.MutableState
import com.bradania.check.app.PurchaseStore

/**
 * The async work behind "sign in".
 * Calls `store.redeemSignInCode(email, code)` and stores the returned problem. Clears
 * `busy` once the call returns; if there is no problem, dismisses the sheet and tells
 * the model the user is signed in.
 */
internal suspend fun redeemEmailSignInCode(
    store: PurchaseStore,
    model: CheckModel,
    emailState: MutableState<String>,
    codeState: MutableState<String>,
    problemState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    // The email is trimmed the same way as when the code was requested; the code is sent exactly
    // as typed.
    val problem = store.redeemSignInCode(emailState.value.trim(), codeState.value)
    problemState.value = problem
    // Busy is cleared on failure too, so the user can retry.
    busyState.value = false
    if (problemState.value == null) {
        model.dismiss(Sheet.EmailSignIn)
        model.signedIn()
    }
}

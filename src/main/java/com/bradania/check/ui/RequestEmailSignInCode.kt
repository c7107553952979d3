package com.bradania.check.ui

import androidx.compose.runtime.MutableState
import com.bradania.check.app.PurchaseStore

/**
 * The async work behind "send sign-in code".
 * Calls `store.requestSignInCode(email)` and stores the returned problem. Clears `busy`
 * once the call returns, and advances to the code step (the view's `atCode`) if there
 * is no problem.
 */
internal suspend fun requestEmailSignInCode(
    store: PurchaseStore,
    emailState: MutableState<String>,
    problemState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    atCodeState: MutableState<Boolean>,
) {
    // The email is trimmed, so stray spaces around it never reach the store.
    val problem = store.requestSignInCode(emailState.value.trim())
    problemState.value = problem
    busyState.value = false
    // A non-null problem leaves the view on the email step so the message can be shown there.
    if (problemState.value == null) atCodeState.value = true
}

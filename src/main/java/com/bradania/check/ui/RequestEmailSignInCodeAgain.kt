package com.bradania.check.ui

import androidx.compose.runtime.MutableState
import com.bradania.check.app.PurchaseStore

/** Asks again for a sign-in code and stores the returned problem. */
internal suspend fun requestEmailSignInCodeAgain(
    store: PurchaseStore,
    emailState: MutableState<String>,
    problemState: MutableState<String?>,
) {
    val problem = store.requestSignInCode(emailState.value.trim())
    // A null result clears any earlier problem. Busy and the current step are left as they are.
    problemState.value = problem
}

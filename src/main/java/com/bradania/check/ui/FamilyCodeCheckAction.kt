package com.bradania.check.ui

import androidx.compose.runtime.MutableState
import com.bradania.check.app.FamilyCode
import kotlinx.coroutines.CoroutineScope

/** The "Check" button's action: runs the family-code check on the typed code. */
internal fun familyCodeCheckAction(
    scope: CoroutineScope,
    checking: MutableState<Boolean>,
    typed: MutableState<String>,
    outcome: MutableState<FamilyCode.Outcome?>,
    model: CheckModel,
): () -> Unit = { familyCodeSheetCheck(scope, checking, typed, outcome, model) }

package com.bradania.check.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.bradania.check.app.OwnKeyKeyTester
import com.bradania.check.app.OwnKeyModel
import com.bradania.check.app.OwnKeyProvider
import com.bradania.check.app.OwnKeySettings
import com.bradania.check.app.Texts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Key entry field, its notice and the test button of the own-key settings section.
@Composable
private fun OwnKeySettingsFields(
    settings: OwnKeySettings,
    provider: OwnKeyProvider,
    t: Texts,
    model: CheckModel,
    draft: MutableState<String>,
    hasKey: Boolean,
    notice: MutableState<Pair<String, Boolean>>,
    tested: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Input is masked and autocorrect is off, so the keyboard does not change the typed key.
        OutlinedTextField(
            value = draftText(draft),
            onValueChange = { updateDraft(draft, it) },
            label = { keyFieldLabel(t) },
            placeholder = { keyFieldPlaceholder(t, hasKey) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                autoCorrect = false,
            ),
            modifier = Modifier.fillMaxWidth(),
        )
        // A draft that is empty or only whitespace shows no test button.
        if (draftText(draft).isNotBlank()) {
            Button(
                onClick = { onKeyCheckClick(settings, provider, t, model, draft, notice, tested) },
            ) { keyTestButtonText(t) }
        }
        // A null notice shows nothing; the Boolean picks red for an error and the secondary tint
        // otherwise.
        noticeValue(notice)?.let { (text, isError) ->
            Text(
                text = text,
                style = MaterialTheme.typography.bodySmall,
                color = if (isError) Tints.red else Tints.secondary(),
            )
        }
    }
}

private fun startKeyTest(
    settings: OwnKeySettings,
    provider: OwnKeyProvider,
    scope: CoroutineScope,
    testing: MutableState<Boolean>,
    tester: OwnKeyKeyTester,
    chosen: OwnKeyModel,
    model: CheckModel,
    tested: MutableState<Boolean>,
) {
    // If no key is returned for this provider, the test is not started and the testing flag is
    // left unchanged.
    val key = settings.key(provider) ?: return
    // The flag is set before the coroutine is launched, so it is already true while the test is
    // still being scheduled.
    setTesting(testing, true)
    scope.launch {
        testOwnKey(tester, provider, chosen, key, settings, model, tested, testing)
    }
}

package com.bradania.check.ui

import androidx.compose.runtime.MutableState
import com.bradania.check.app.OwnKeyFailure
import com.bradania.check.app.OwnKeyKeyTester
import com.bradania.check.app.OwnKeyModel
import com.bradania.check.app.OwnKeyProvider
import com.bradania.check.app.OwnKeySettings

/**
 * Tests the user's own key with the chosen model and records the result. A working key or an
 * unavailable model marks the key as working; a failure marks it invalid only when the key
 * itself was rejected, and any other failure leaves the stored status as it was.
 */
@Suppress("CyclomaticComplexMethod")
internal suspend fun runOwnKeyTest(
    tester: OwnKeyKeyTester,
    provider: OwnKeyProvider,
    chosen: OwnKeyModel,
    key: String,
    settings: OwnKeySettings,
    model: CheckModel,
    tested: MutableState<OwnKeyKeyTester.Outcome?>,
    testing: MutableState<Boolean>,
) {
    val outcome = tester.test(provider, chosen, key)
    when (outcome) {
        OwnKeyKeyTester.Outcome.Works,
        OwnKeyKeyTester.Outcome.ModelUnavailable,
        -> settings.setStatus(OwnKeySettings.KeyStatus.WORKS, provider)
        is OwnKeyKeyTester.Outcome.Failed ->
            if (outcome.failure == OwnKeyFailure.INVALID_KEY) {
                settings.setStatus(OwnKeySettings.KeyStatus.INVALID, provider)
            }
    }
    // The outcome is recorded even when the stored status is left unchanged, so a failure other
    // than a rejected key still shows.
    tested.value = outcome
    testing.value = false
    // Runs last, after the stored status and both states are set, so observers see them all
    // together.
    model.changed()
}

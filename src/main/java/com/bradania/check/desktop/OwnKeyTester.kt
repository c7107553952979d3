package com.bradania.check.desktop

import com.bradania.check.app.OwnKeyFailure
import com.bradania.check.app.OwnKeyKeyTester
import com.bradania.check.app.OwnKeyModel
import com.bradania.check.app.OwnKeyProvider
import com.bradania.check.ownkey.OwnKeyProviders
import com.bradania.check.ownkey.OwnKeySecret
import com.bradania.check.ownkey.OwnKeyKeyTester as BackendKeyTester

/**
 * Desktop implementation of the app's key tester: resolves the provider and
 * model in the ownkey backend, runs the backend tester with the key, and maps
 * its outcome back to the app's outcome type.
 */
class OwnKeyTester(
    private val tester: BackendKeyTester = BackendKeyTester(),
) : OwnKeyKeyTester {

    override suspend fun test(
        provider: OwnKeyProvider,
        model: OwnKeyModel,
        key: String,
    ): OwnKeyKeyTester.Outcome {
        // A provider id the backend does not know is answered as a bad request, and the backend
        // tester is never called.
        val p = OwnKeyProviders.provider(provider.id)
            ?: return OwnKeyKeyTester.Outcome.Failed(OwnKeyFailure.BAD_REQUEST)
        // A model the backend provider lacks is reported as unavailable before the key is sent
        // anywhere.
        val m = p.model(model.id) ?: return OwnKeyKeyTester.Outcome.ModelUnavailable
        // The key is wrapped in OwnKeySecret only for the backend call.
        return when (val outcome = tester.test(p, m, OwnKeySecret(key))) {
            BackendKeyTester.Outcome.Works -> OwnKeyKeyTester.Outcome.Works
            BackendKeyTester.Outcome.ModelUnavailable -> OwnKeyKeyTester.Outcome.ModelUnavailable
            is BackendKeyTester.Outcome.Failed ->
                OwnKeyKeyTester.Outcome.Failed(
                    // Unknown wire ids fall back to UNREADABLE.
                    OwnKeyFailure.entries.firstOrNull { it.id == outcome.failure.wire } ?: OwnKeyFailure.UNREADABLE,
                )
        }
    }
}

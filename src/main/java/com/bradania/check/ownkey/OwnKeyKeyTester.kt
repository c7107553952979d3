package com.bradania.check.ownkey

import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import ru.gildor.coroutines.okhttp.await

/**
 * Tests a key against a provider without spending on it: asks the provider's model listing for
 * the chosen model, so a busy messages endpoint does not make a good key look bad.
 */
class OwnKeyKeyTester {

    private val http = OwnKeyHttpClient.defaultClient(readTimeoutSeconds = 30L)

    sealed interface Outcome {
        /** The key is accepted and the model can be used. */
        data object Works : Outcome
        /** The key is accepted, but the model is not available to it. */
        data object ModelUnavailable : Outcome
        data class Failed(val failure: OwnKeyFailure) : Outcome
    }

    suspend fun test(provider: OwnKeyProvider, model: OwnKeyModel, secret: OwnKeySecret): Outcome {
        val request = Request.Builder()
            .url(provider.baseUrl.toHttpUrl().newBuilder().addPathSegment("models").addPathSegment(model.id).build())
            .header("x-api-key", secret.reveal())
            .header("anthropic-version", AnthropicEndpoint.API_VERSION)
            .get()
            .build()
        return try {
            http.newCall(request).await().use { response ->
                when {
                    response.isSuccessful -> Outcome.Works
                    response.code == 404 -> Outcome.ModelUnavailable
                    else -> Outcome.Failed(OwnKeyFailure.of(response.code))
                }
            }
        } catch (_: IOException) {
            Outcome.Failed(OwnKeyFailure.OFFLINE)
        }
    }
}

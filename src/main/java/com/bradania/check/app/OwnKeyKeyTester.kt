package com.bradania.check.app

/** Tests whether a key works with a provider's model. */
interface OwnKeyKeyTester {
    suspend fun test(provider: OwnKeyProvider, model: OwnKeyModel, key: String): Outcome

    sealed interface Outcome {
        /** The key is accepted and the model can be used. */
        data object Works : Outcome
        /** The key is accepted, but the model is not available to it. */
        data object ModelUnavailable : Outcome
        data class Failed(val failure: OwnKeyFailure) : Outcome
    }
}

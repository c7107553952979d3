package com.bradania.check.app

sealed interface JudgeEngine {
    /** Judge running on the device. */
    data object OnDevice : JudgeEngine
    /** Judge using the user's own key for the given provider and model. */
    data class OwnKey(val provider: String, val model: String) : JudgeEngine

    /**
     * Joins provider and model with a slash for OwnKey; null for OnDevice.
     */
    val ownKeyModel: String?
        get() = (this as? OwnKey)?.let { "${it.provider}/${it.model}" }
}

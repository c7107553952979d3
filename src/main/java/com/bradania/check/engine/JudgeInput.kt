package com.bradania.check.engine

import kotlinx.serialization.Serializable

/// What the user chose to judge a test run with: `"rules"` (no model), `"model"` (an on-device
/// model picked by name) or `"ownKey"` (a provider model used with the user's own key, capped
/// by `limitUSD`).
@Serializable
data class JudgeInput(
    val kind: String,
    /** For `"model"`: the on-device model name, [LOCAL_MODEL_NAME] by default. */
    val modelName: String? = null,
    /** For `"ownKey"`: the provider, model and display name of the chosen model. */
    val provider: String? = null,
    val model: String? = null,
    val displayName: String? = null,
    /** For `"ownKey"`: the USD cap. */
    val limitUSD: Double? = null,
    val confirmed: Boolean? = null
) {
    companion object {
        /**
         * One shared instance serves every rules-only choice, with every optional field null.
         */
        val rules = JudgeInput("rules")
        const val LOCAL_MODEL_NAME = "qwen3-4b-instruct-2507-q4km"
        fun local(modelName: String = LOCAL_MODEL_NAME) = JudgeInput("model", modelName = modelName)
        /**
         * Sets only the `"ownKey"` fields, so `modelName` and `confirmed` stay null.
         */
        fun ownKey(provider: String, model: String, displayName: String, limitUSD: Double) =
            JudgeInput("ownKey", provider = provider, model = model, displayName = displayName, limitUSD = limitUSD)
    }
}

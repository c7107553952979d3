package com.bradania.check.llama

/** Raised when on-device generation cannot produce a reply. */
class TextGenerationException(
    val reason: Reason,
    cause: Throwable? = null,
) : Exception(reason.name, cause) {
    /**
     * The constant's name doubles as the exception message, so renaming a Reason changes the
     * message text.
     */
    enum class Reason {
        /** The model is not available. */
        UNAVAILABLE,

        /** The prompt exceeded the model's context window. */
        PROMPT_TOO_LONG,

        /** Any other failure during generation. */
        FAILED,
    }
}

package com.bradania.check.llama

/** Generates one reply to a system + user prompt pair. */
interface TextGenerator {

    /** Display name of this generator. */
    val name: String

    /** Completes the given system and user prompts within [maxTokens]. */
    suspend fun complete(system: String, user: String, maxTokens: Int): String?
}

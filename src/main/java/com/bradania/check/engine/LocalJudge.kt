/*
 * Declares a suspending completion for a ModelRequest, returning a nullable String.
 */
package com.bradania.check.engine

interface LocalJudge {
    suspend fun complete(request: ModelRequest): String?
}

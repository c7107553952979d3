/*
 * Serializable error that pairs a code string with a message.
 */
package com.bradania.check.engine

import kotlinx.serialization.Serializable

@Serializable
data class CoreError(val code: String, val message: String)

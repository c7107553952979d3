/*
 * Serializable test setting whose single nullable field defaults to null, so it may be absent.
 */
package com.bradania.check.engine

import kotlinx.serialization.Serializable

@Serializable
data class TestSpec(
    val fixedClock: Boolean? = null,
)

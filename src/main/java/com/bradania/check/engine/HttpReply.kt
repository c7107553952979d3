/*
 * HTTP reply value returned by HttpGetter.get; headers and body default to empty.
 */
package com.bradania.check.engine

data class HttpReply(
    val status: Int,
    val headers: Map<String, String> = emptyMap(),
    val body: String = "",
)

package com.bradania.check.engine

import kotlinx.serialization.Serializable

/**
 * The outbound payload of an own-key session.
 *
 * @property id            Request identity.
 * @property claim         Charge-or-claim discriminator; defaults to 0.
 * @property url           Destination endpoint.
 * @property method        HTTP method; defaults to `POST`.
 * @property headers       Extra headers.
 * @property keyHeader     Name of the header that carries the user's API key.
 * @property body          Request body.
 * @property hash          Content hash of the payload; defaults to empty.
 * @property worstCaseUSD  Estimated worst-case spend for this payload.
 */
@Serializable
data class OwnKeyRequest(
    val id: String,
    val claim: Int = 0,
    val url: String,
    val method: String = "POST",
    val headers: Map<String, String> = emptyMap(),
    val keyHeader: String,
    val body: String,
    val hash: String = "",
    val worstCaseUSD: Double = 0.0,
) {
    /** Body as UTF-8 bytes. */
    val bodyBytes: ByteArray get() = body.toByteArray(Charsets.UTF_8)
}

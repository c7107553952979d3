package com.bradania.check.engine

import kotlinx.serialization.Serializable

/**
 * The request blocks of a run: model requests, own-key model requests, fetches and PDF text
 * requests. Every list defaults to empty, so an empty list may be left out of the serialised
 * object and decodes back as empty.
 *
 * Fields are declared model, ownKey, http, pdf so the serialised object keeps that order.
 */
@Serializable
public data class Requests(
    public val model: List<ModelRequest> = emptyList(),
    public val ownKey: List<OwnKeyRequest> = emptyList(),
    public val http: List<HttpRequest> = emptyList(),
    public val pdf: List<PdfRequest> = emptyList(),
) {
    /** True when no request of any kind is carried. */
    public val isEmpty: Boolean
        get() = model.isEmpty() && ownKey.isEmpty() && http.isEmpty() && pdf.isEmpty()
}

package com.bradania.check.engine

/** Adapters. */
data class Outside(
    val localJudge: LocalJudge? = null,
    val ownKey: OwnKeySender? = null,
    val http: HttpGetter? = null,
    val pdfs: PdfLinesReader? = null,
)

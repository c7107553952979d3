/*
 * Holds a serializable request with one required manuscript and optional input lists, specs and
 * flags, each defaulting to null.
 */
package com.bradania.check.engine

import kotlinx.serialization.Serializable

/**
 * Because they have defaults, kotlinx.serialization lets the other properties be left out when
 * decoding, so only manuscript must be present.
 */
@Serializable
data class StartRequest(
    val manuscript: ManuscriptInput,
    val bibs: List<BibInput>? = null,
    val catalogs: List<CatalogInput>? = null,
    val papers: List<PaperInput>? = null,
    val folders: List<FolderInput>? = null,
    val judge: JudgeInput? = null,
    val deviceMemory: Long? = null,
    val trail: String? = null,
    val health: HealthSpec? = null,
    val run: RunSpec? = null,
    val test: TestSpec? = null,
    val healthOnly: Boolean? = null,
)

package com.bradania.check.app

import kotlinx.serialization.Serializable

/**
 * One resolved work record.
 *
 * @property source how the record was established; defaults to `"crossref"`.
 */
@Serializable
data class WorkRecord(
  val source: String = "crossref",
  val doi: String? = null,
  val openAlexID: String? = null,
  val title: String? = null,
  val authors: List<String> = emptyList(),
  val year: Int? = null,
  val journal: String? = null,
) {
  /** Outbound link for this record: DOI when present, else OpenAlex. */
  val link: String?
    get() =
      doi?.let { "https://doi.org/$it" }
        ?: openAlexID?.let { "https://openalex.org/$it" }
}

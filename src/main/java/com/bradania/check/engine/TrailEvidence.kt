package com.bradania.check.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Denetim izi kanıtı.
 *
 * Tüm alanlar opsiyoneldir ve varsayılan olarak boştur.
 */
@Serializable
data class TrailEvidence(
    val page: Int? = null,
    val quote: String? = null,
    val paragraph: Int? = null,

    @SerialName("text_hash")
    val textHash: String? = null,
)

package com.bradania.check.engine

import com.bradania.check.app.WorkRecord
import kotlinx.serialization.Serializable

/** Salud de un item: su existencia y, si existe, su record. */
@Serializable
data class ItemHealth(
    val key: String,
    val existence: String,
    val record: WorkRecord? = null,
    val findings: List<Finding> = emptyList(),   // hallazgos de cada detector
    val reason: String? = null,                  // por que no salio sano
)

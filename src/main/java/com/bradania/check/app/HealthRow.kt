package com.bradania.check.app

/** Строка таблицы: ключ, название, способ обнаружения, находки, ссылка на запись. */
data class HealthRow(
    val key: String,
    val title: String?,
    val existence: String,
    val findings: List<Finding>,
    val recordLink: String?,
)

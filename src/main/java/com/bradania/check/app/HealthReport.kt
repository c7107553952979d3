package com.bradania.check.app

import kotlinx.serialization.Serializable

/**
 * Отчёт о здоровье: элементы, дубликаты, неопределённые и неиспользуемые ключи.
 */
@Serializable
data class HealthReport(
    val items: List<ItemHealth> = emptyList(),
    val duplicates: List<Finding> = emptyList(),
    val undefinedKeys: List<String> = emptyList(),
    val unusedKeys: List<String> = emptyList(),
    val online: Boolean = false,
    /** Причина останова, если проверка оборвалась раньше. */
    val stop: String? = null,
)

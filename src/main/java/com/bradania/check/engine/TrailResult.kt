package com.bradania.check.engine

import kotlinx.serialization.Serializable

/**
 * Denetim izi işleminin sonucu.
 *
 * [trail] denetim izini, [decisions] kullanıcı kararlarının eşlemesini, [error] ise varsa
 * oluşan hatayı taşır.
 */
@Serializable
data class TrailResult(
    val trail: String? = null,
    val decisions: Map<String, UserDecision> = emptyMap(),
    val error: CoreError? = null,
)

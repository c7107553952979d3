/*
 * Records when a code was accepted and checks whether that acceptance is still inside its window.
 */
package com.bradania.check.store

/** 服务端受领之回笺;时辰以毫秒计。 */
data class FamilyCodeAcceptance(
    val code: String,
    val acceptedAtMillis: Long,
    val sourceEdition: String?,
) {
    /**
     * Accepted at 1,000,000 ms, it expires at 87,400,000; isValid holds from 700,000 up to but not
     * including that.
     */
    val expiresAtMillis: Long get() = acceptedAtMillis + FamilyCode.ACCEPTANCE_MILLIS

    /** 廿四时辰之内,容钟走五分之停。 */
    fun isValid(nowMillis: Long): Boolean =
        nowMillis >= acceptedAtMillis - 5 * 60 * 1000 && nowMillis < expiresAtMillis

    /**
     * Leaves the code out.
     */
    override fun toString(): String = "FamilyCodeAcceptance(acceptedAt=$acceptedAtMillis, sourceEdition=$sourceEdition)"
}

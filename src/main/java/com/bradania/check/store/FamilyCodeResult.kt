/*
 * Lists the outcomes of submitting a code, each with a suggested string key. The of function maps
 * each FamilyCode.Rejection one to one, so it never yields ACCEPTED or UNAVAILABLE.
 */
package com.bradania.check.store

/** 纳码之结。 */
enum class FamilyCodeResult(val suggestedKey: String) {
    ACCEPTED("purchase.code.accepted"),
    INVALID("purchase.code.invalid"),
    EXPIRED("purchase.code.expired"),
    USED("purchase.code.used"),
    SAME_EDITION("purchase.code.same_edition"),

    /** 服务不可用;与码之真伪无干。 */
    UNAVAILABLE("purchase.code.unavailable"),
    ;

    companion object {
        /**
         * The when is exhaustive, so a new Rejection value fails to compile until it is mapped
         * here.
         */
        fun of(rejection: FamilyCode.Rejection): FamilyCodeResult = when (rejection) {
            FamilyCode.Rejection.INVALID -> INVALID
            FamilyCode.Rejection.EXPIRED -> EXPIRED
            FamilyCode.Rejection.USED -> USED
            FamilyCode.Rejection.SAME_EDITION -> SAME_EDITION
        }
    }
}

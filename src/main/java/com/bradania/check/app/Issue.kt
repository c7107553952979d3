/*
 * Maps each finding kind to the string used for it on the wire, and back.
 */
package com.bradania.check.app

/// Additional surfaced findings
enum class Issue(val wire: String) {
    NUMBER_MISMATCH("number_mismatch"),
    STRONGER_WORDING("stronger_wording"),
    LOW_OVERLAP("low_overlap"),
    UNKNOWN_KEY("unknown_key"),
    NO_PDF("no_pdf"),
    UNREADABLE_PDF("unreadable_pdf"),
    RETRACTED("retracted"),
    HEDGE_REMOVED("hedge_removed"),
    REFERENCE_NOT_FOUND("reference_not_found"),
    MODEL_SUPPORTS("model_supports"),
    MODEL_PARTIAL("model_partial"),
    MODEL_NO_SUPPORT("model_no_support"),
    ;

    companion object {
        /**
         * Linear scan by exact, case-sensitive match; an unrecognized string gives null rather
         * than throwing.
         */
        fun of(wire: String): Issue? = entries.firstOrNull { it.wire == wire }
    }
}

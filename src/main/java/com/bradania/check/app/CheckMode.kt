package com.bradania.check.app

// How a check runs: rules alone, or model-backed.
enum class CheckMode {
    /**
     * Rules alone; CheckOutcome.mode records which mode produced the verdicts.
     */
    RULES,
    MODEL,
}

package com.bradania.check.app

/** What a claim's card reports, folded to exactly one of these. Keep them mutually exclusive. */
enum class ClaimBucket(val id: String) {
    NO_EVIDENCE("noEvidence"),
    CHECK_NUMBERS("checkNumbers"),
    REVIEW("review"),
    SUPPORTED("supported"),
    UNVERIFIABLE("unverifiable"),
    REJECTED("rejected"),
    CONFIRMED("confirmed");

    companion object {
        /** A human decision outranks checker output; otherwise the bucket follows
         *  the judgment and what the policy allows to be shown. */
        fun of(result: CheckResult, decision: DecisionStatus?, policy: VerdictPolicy): ClaimBucket {
            // Null or any other decision status falls through to the checker result.
            return when (decision) {
                DecisionStatus.ACCEPTED -> CONFIRMED
                DecisionStatus.REJECTED -> REJECTED
                else -> {
                    val j = result.judgment
                    // Returned before any policy flag is read, so every policy shows unverifiable
                    // claims.
                    if (j.verdict == Verdict.UNVERIFIABLE) return UNVERIFIABLE
                    // A model judged it, but no passage was found.
                    if (policy.saysNoEvidence && result.stage == Stage.FINAL &&
                        j.verdict == Verdict.NOT_FOUND && j.method?.model != null
                    ) return NO_EVIDENCE
                    // Only a model judgment without a recorded answerer renders as supported.
                    if (policy.showsSupportedMark && result.stage == Stage.FINAL &&
                        j.verdict == Verdict.SUPPORTED && j.method?.model != null &&
                        j.modelAnswer?.answeredBy == null
                    ) return SUPPORTED
                    // Checked after SUPPORTED, so a shown supported mark outranks number problems;
                    // missing numbers count even without NUMBER_MISMATCH.
                    if (policy.saysNumbers &&
                        (j.has(Issue.NUMBER_MISMATCH) || (j.signals?.missingNumbers?.isNotEmpty() == true))
                    ) return CHECK_NUMBERS
                    // Fallback, including verdicts the policy keeps from showing.
                    return REVIEW
                }
            }
        }
    }
}

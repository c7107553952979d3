/*
 * Groups check results by their judgment's verdict, so Kotlin Grouping operations like eachCount
 * can tally results per verdict.
 */
package com.bradania.check.app

class VerdictGrouping(
    private val source: Iterable<CheckResult>,
) : Grouping<CheckResult, Verdict> {
    override fun keyOf(element: CheckResult): Verdict = element.judgment.verdict

    /**
     * Each grouping operation asks for a new iterator, so the source is read only when one runs.
     */
    override fun sourceIterator(): Iterator<CheckResult> = source.iterator()
}

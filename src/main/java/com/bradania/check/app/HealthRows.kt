package com.bradania.check.app

object HealthRows {
    /**
     * Builds the rows for a health report.
     *
     * @return The flagged rows, highest severity first, paired with the rows without findings
     */
    fun make(report: HealthReport, titles: Map<String, String>): Pair<List<HealthRow>, List<HealthRow>> {
        // A link is kept only for items whose existence is "found".
        val all: List<HealthRow> =
            report.items.map { item: ItemHealth ->
                HealthRow(
                    key = item.key,
                    title = titles[item.key]?.let(DisplayText::title) ?: item.record?.title,
                    existence = item.existence,
                    findings = item.findings.filter { it.kind !in listedApart },
                    recordLink = if (item.existence == "found") item.record?.link else null,
                )
            }
        // Sorting is stable, so rows with equal top severity keep report order. An item whose only
        // findings are listed apart goes with the rows without findings.
        return all.filter { it.findings.isNotEmpty() }.sortedByDescending { row -> row.findings.maxOfOrNull { it.severity } ?: 0 } to all.filter { it.findings.isEmpty() }
    }

    /** Finding kinds left out of the row findings. */
    private val listedApart: Set<String> = setOf(
        "duplicate",
        "undefined_key",
        "unused_key"
    )
}

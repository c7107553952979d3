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
            report.items.map { key: ItemHealth ->
                HealthRow(
                    key = key.key,
                    title = titles[key.key]?.let(DisplayText::title) ?: key.record?.title,
                    existence = key.existence,
                    findings = key.findings.filter { it.kind !in listedApart },
                    recordLink = if (key.existence == "found") key.record?.link else null,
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

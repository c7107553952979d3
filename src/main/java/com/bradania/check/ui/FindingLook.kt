/*
 * Maps a Finding to how it looks on screen. Severity picks the tint, the kind string picks the
 * icon, and the kind plus the notice kind pick the localized title and detail from Texts. The
 * functions are independent of each other. Only tint must run inside composition, because it reads
 * MaterialTheme.
 */
package com.bradania.check.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpCenter
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FilterNone
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Report
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.bradania.check.app.Finding
import com.bradania.check.app.Texts

/** Icon, tint, title and detail text per finding kind. */
object FindingLook {
    @Composable
    fun tint(f: Finding): Color = when (f.severity) {
        // Severity 3 is red and 2 is orange; any value outside 1–3, such as 0 or 4, falls through
        // to the secondary tint.
        3 -> Tints.red
        2 -> Tints.orange
        1 -> MaterialTheme.colorScheme.onSurface
        else -> Tints.secondary()
    }

    /**
     * Several kinds share an icon, and any kind not listed here, including a misspelled one, gets
     * the Key icon.
     */
    fun icon(f: Finding): ImageVector = when (f.kind) {
        "retracted" -> Icons.Outlined.Report
        "concern" -> Icons.Outlined.WarningAmber
        "corrected" -> Icons.Outlined.Edit
        "metadata_differs" -> Icons.Outlined.SwapHoriz
        "uncertain_match" -> Icons.AutoMirrored.Outlined.HelpOutline
        "retraction_unconfirmed" -> Icons.Outlined.WarningAmber
        "doi_not_found" -> Icons.AutoMirrored.Outlined.HelpCenter
        "doi_points_elsewhere" -> Icons.AutoMirrored.Outlined.HelpCenter
        "not_found" -> Icons.AutoMirrored.Outlined.HelpCenter
        "missing_doi" -> Icons.Outlined.Link
        "duplicate" -> Icons.Outlined.FilterNone
        else -> Icons.Outlined.Key
    }

    fun title(t: Texts, f: Finding): String = when {
        // Withdrawal and removal notices both show the withdrawn title. A retraction with any
        // other notice kind, or with no notice, uses the generic key "finding.retracted".
        f.kind == "retracted" && f.notice?.kind == "withdrawal" ->
            t.t("finding.withdrawn")
        f.kind == "retracted" && f.notice?.kind == "removal" ->
            t.t("finding.withdrawn")
        else -> t.t("finding.${f.kind}")
    }

    /** Joined detail line for a finding, or null when there is nothing to show. */
    fun detail(t: Texts, f: Finding): String? {
        val parts = mutableListOf<String>()
        // The date is added first, so a retraction_unconfirmed finding with a date reads as the
        // date text, a space, then the explanation.
        f.notice?.date?.let { parts += t.f("finding.date", it) }
        if (f.kind == "retraction_unconfirmed") {
            parts += t.t("finding.retraction_unconfirmed.detail")
        }
        if (f.kind == "not_found") {
            parts += t.t("finding.not_found.detail")
        }
        // An empty list gives null rather than "", so callers can tell there is no detail line to
        // show.
        return if (parts.isEmpty()) null else parts.joinToString(" ")
    }
}

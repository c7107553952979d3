/*
 * Builds the lazy-list items for the Health and Papers tabs from one check run, reading all
 * wording through model.texts and sending user actions back to the session (rerun, addPaper,
 * addPaperFolder) or to model.platform (clipboard, URL). healthItems first decides whether the run
 * can show a report at all: it stops with a single message when there is no reference check, or
 * with a spinner while the report is null. Otherwise it adds sections for flagged references,
 * duplicate key groups, undefined keys, unused keys and fine references, each only when it has
 * entries. paperItems splits the run's papers into unread and read sections and always ends with a
 * row for adding a folder of PDFs. HealthItemRow, FindingView and PaperRowView each draw one row,
 * and every list puts a divider under all rows but the last.
 */
package com.bradania.check.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.bradania.check.app.DisplayText
import com.bradania.check.app.Finding
import com.bradania.check.app.HealthReport
import com.bradania.check.app.HealthRow
import com.bradania.check.app.HealthRows
import com.bradania.check.app.ManuscriptSource
import com.bradania.check.app.OwnKeyPrivacy
import com.bradania.check.app.PaperRow
import com.bradania.check.app.Texts

/**
 * List items for the **Health** tab and the **Papers** tab.
 */
fun LazyListScope.healthItems(
    model: CheckModel,
    session: ManuscriptSession,
    run: CheckRun,
) {
    // t.t(key) looks up a plain text; t.f(key, arg) fills a value such as a count into it.
    val t = model.texts

    // Without a reference check none of the sections below applies, so this branch adds one item
    // and leaves.
    if (!run.loaded.hasReferenceCheck) {
        // A manuscript without a bibliography to check: say so, per source kind.
        item {
            val kind = run.loaded.source.kind
            Section {
                // MARKDOWN and LATEX sources get the no-bibliography message; every other source
                // kind gets the generic nothing-to-check message.
                val head = when (kind) {
                    ManuscriptSource.Kind.MARKDOWN,
                    ManuscriptSource.Kind.LATEX -> "health.no_bib"
                    else -> "health.nothing"
                }
                Text(
                    t.t(head),
                    Modifier.padding(16.dp),
                    color = Tints.secondary(),
                )
            }
        }
        return
    }

    val report = run.health
    // A null report means the check has not produced results yet, so only a progress row is shown;
    // the wording follows whether online look-up is on in the model right now.
    if (report == null) {
        item {
            Section {
                Row(
                    Modifier.padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    Text(
                        t.t(
                            if (model.lookUpOnline) "health.checking" else "health.checking_offline"
                        )
                    )
                }
            }
        }
        return
    }

    // Unlike the two branches above, this one does not return, so the offline notice sits above
    // the report sections that follow.
    if (!report.online) {
        // The check ran offline; offer to turn online look-up on and run again.
        item {
            Section {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(t.t("health.offline"), style = MaterialTheme.typography.bodyMedium)
                    // The button appears only while the online setting is off; if the setting is
                    // already on, the notice shows without it.
                    if (!model.settings.lookUpOnline) {
                        // The setting is changed before the rerun is requested.
                        OutlinedButton(
                            onClick = {
                                model.setLookUpOnline(true)
                                session.rerun()
                            }
                        ) { Text(t.t("health.turn_on")) }
                    }
                }
            }
        }
    }

    // Reference titles by key; the rows come split into flagged and fine.
    val titles = run.loaded.referencesByKey.mapNotNull { (key, ref) ->
        ref.title?.let { key to it }
    }.toMap()
    // Only references that have a title go into the titles map, so a key without a title gets no
    // entry there; make returns the flagged and fine rows as a pair.
    val (flagged, fine) = HealthRows.make(report, titles)

    if (flagged.isNotEmpty()) {
        item {
            Section(header = t.t("health.section.flagged")) {
                // Divider rule: with 3 rows, i = 0 and 1 get a divider and i = 2, the last, does
                // not.
                flagged.forEachIndexed { i, row ->
                    HealthItemRow(model, row, divider = i < flagged.size - 1)
                }
            }
        }
    }

    if (report.duplicates.isNotEmpty()) {
        item {
            Section(header = t.t("health.section.duplicates")) {
                report.duplicates.forEachIndexed { i, group ->
                    ListRow(
                        divider = i < report.duplicates.size - 1,
                    ) {
                        // Each duplicate group becomes one line of its keys joined by " = ", so a
                        // group holding keys a and b reads "a = b".
                        Text(
                            group.keys.joinToString(" = "),
                            fontFamily = FontFamily.Monospace,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }
    if (report.undefinedKeys.isNotEmpty()) {
        item {
            Section(
                header = t.t("health.section.undefined"),
                footer = { FooterText(t.t("health.section.undefined.footer")) },
            ) {
                ListRow(divider = false) {
                    // All undefined keys share one row, joined by commas, rather than one row per
                    // key.
                    Text(
                        report.undefinedKeys.joinToString(", "),
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
    if (report.unusedKeys.isNotEmpty()) {
        item {
            Section(
                header = t.t("health.section.unused"),
                footer = { FooterText(t.t("health.section.unused.footer")) },
            ) {
                ListRow(divider = false) {
                    // Unused keys are shown the same way, as one comma-separated row.
                    Text(
                        report.unusedKeys.joinToString(", "),
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }

    if (fine.isNotEmpty()) {
        item {
            Section(
                header = t.f(
                    if (report.online) "health.section.fine" else "health.section.not_checked",
                    fine.size,
                )
            ) {
                fine.forEachIndexed { i, row ->
                    HealthItemRow(model, row, divider = i < fine.size - 1)
                }
            }
        }
    }

    // The all-fine message needs every problem list empty and an online report, so an offline run
    // never claims everything is fine, even when all its lists are empty.
    if (flagged.isEmpty() && report.duplicates.isEmpty() && report.undefinedKeys.isEmpty() &&
        report.unusedKeys.isEmpty() && report.online
    ) {
        item {
            Section {
                Text(
                    t.t("health.all_fine"),
                    Modifier.padding(16.dp),
                    color = Tints.secondary(),
                )
            }
        }
    }
}

/**
 * Draws one reference: its key, the title when present (shown in the title's own direction, up to
 * 3 lines), then either a single status line when there are no findings or one FindingView per
 * finding.
 */
@Composable
private fun HealthItemRow(model: CheckModel, row: HealthRow, divider: Boolean) {
    val t = model.texts
    ListRow(divider = divider) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                row.key,
                style = MaterialTheme.typography.labelSmall,
                fontFamily = FontFamily.Monospace,
                color = Tints.secondary(),
            )
            row.title?.let { title ->
                ContentDirectionOf(title) {
                    Text(
                        title,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 3,
                    )
                }
            }

            if (row.findings.isEmpty()) {
                // Only the exact string "found" counts as found; any other existence value falls
                // through to the not-checked icon and label.
                val found = row.existence == "found"
                IconLabel(
                    icon = if (found) Icons.Outlined.CheckCircle else Icons.Outlined.RemoveCircleOutline,
                    text = t.t(if (found) "health.found" else "health.not_checked"),
                    color = Tints.secondary(),
                    tint = Tints.secondary(),
                    small = true,
                )
            }

            row.findings.forEach { f -> FindingView(model, f) }
        }
    }
}

/**
 * Draws one finding: FindingLook supplies its icon, title, colour and optional detail, followed by
 * any field differences, a suggested DOI and a notice link.
 */
@Composable
private fun FindingView(model: CheckModel, f: Finding) {
    val t = model.texts
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        IconLabel(
            icon = FindingLook.icon(f),
            text = FindingLook.title(t, f),
            color = FindingLook.tint(f),
            tint = FindingLook.tint(f),
            bold = true,
        )
        // The detail line is left out when FindingLook.detail returns null.
        FindingLook.detail(t, f)?.let { FooterText(it) }
        // Field by field: our value against the one found.
        f.differences.forEach { d ->
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The label key is built from the field name, so a difference on field "year"
                // looks up "health.field.year".
                Text(
                    t.t("health.field.${d.field}"),
                    style = MaterialTheme.typography.labelSmall,
                    color = Tints.secondary(),
                    fontWeight = FontWeight.SemiBold,
                )
                // Our value and the value found are each put into their own formatted line.
                FooterText(t.f("health.diff.ours", d.ours))
                FooterText(t.f("health.diff.theirs", d.theirs))
            }
        }
        // A suggested DOI, selectable and with a copy button.
        f.suggestedDOI?.let { doi ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // SelectionContainer lets the DOI be selected by hand; the copy button hands the
                // same string to the platform clipboard.
                SelectionContainer {
                    Text(
                        doi,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                Spacer(Modifier.width(8.dp))
                TextButton(onClick = { model.platform.copyToClipboard(doi) }) {
                    IconLabel(
                        Icons.Outlined.ContentCopy,
                        t.t("health.copy_doi"),
                        small = true,
                    )
                }
            }
        }
        // The link button appears only when there is a notice and it has a non-null link.
        f.notice?.link?.let { url ->
            TextButton(onClick = { model.platform.openUrl(url) }) {
                Text(t.t("health.notice_link"), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

// MARK: - Papers

fun LazyListScope.paperItems(
    model: CheckModel,
    session: ManuscriptSession,
    run: CheckRun,
) {
    val t = model.texts
    val papers = run.papers
    // Papers not yet read first, then the read ones.
    val unread = papers.filter { it.status != PaperRow.Status.READ }
    val read = papers.filter { it.status == PaperRow.Status.READ }

    // The empty message waits until the run has finished, so a run still in progress with no
    // papers yet shows only the add-folder row.
    if (papers.isEmpty() && !run.isRunning) {
        item {
            Section {
                Text(
                    t.t("papers.none"),
                    Modifier.padding(16.dp),
                    color = Tints.secondary(),
                )
            }
        }
    }

    if (unread.isNotEmpty()) {
        item {
            Section(
                header = t.f("papers.section.missing", unread.size),
                footer = { FooterText(t.t("papers.section.missing.footer")) },
            ) {
                unread.forEachIndexed { i, row ->
                    PaperRowView(
                        model = model,
                        row = row,
                        divider = i < unread.size - 1,
                        onPick = { session.addPaper(row.key) },
                    )
                }
            }
        }
    }

    if (read.isNotEmpty()) {
        item {
            Section(
                header = t.f("papers.section.read", read.size),
            ) {
                read.forEachIndexed { i, row ->
                    PaperRowView(model = model, row = row, divider = i < read.size - 1, onPick = null)
                }
            }
        }
    }

    // The add-folder row is added in every case; its footer text key comes from
    // OwnKeyPrivacy.papersLineKey for the model's privacy state.
    item {
        Section(
            footer = { FooterText(t.t(OwnKeyPrivacy.papersLineKey(model.privacyState))) },
        ) {
            ListRow(onClick = { session.addPaperFolder() }, divider = false) {
                IconLabel(
                    Icons.Outlined.CreateNewFolder,
                    t.t("papers.add_folder"),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

@Composable
private fun PaperRowView(
    model: CheckModel,
    row: PaperRow,
    divider: Boolean,
    onPick: (() -> Unit)?,
) {
    val t = model.texts
    // This when is used as a value and has no else branch, so adding a PaperRow.Status value will
    // not compile until it gets a label here.
    val status = when (row.status) {
        PaperRow.Status.READ -> t.t("papers.status.read")
        PaperRow.Status.NO_PDF -> t.t("papers.status.no_pdf")
        PaperRow.Status.UNREADABLE -> t.t("papers.status.unreadable")
        PaperRow.Status.NOT_IN_BIBLIOGRAPHY -> t.t("papers.status.not_in_bib")
    }
    ListRow(divider = divider) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                row.key,
                style = MaterialTheme.typography.labelSmall,
                fontFamily = FontFamily.Monospace,
                color = Tints.secondary(),
            )
            // Display-sanitised, and shown in its own script's direction.
            row.title?.let { DisplayText.title(it) }?.let { clean ->
                ContentDirectionOf(clean) {
                    Text(
                        clean,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 3,
                    )
                }
            }
            // Only READ counts as done and is drawn in green with a check mark; every other status
            // uses the secondary colour and an article icon.
            val ok = row.status == PaperRow.Status.READ
            IconLabel(
                icon = if (ok) Icons.Outlined.CheckCircle else Icons.AutoMirrored.Outlined.Article,
                text = status,
                color = if (ok) Tints.green else Tints.secondary(),
                tint = if (ok) Tints.green else Tints.secondary(),
                small = true,
            )
            // A PDF can be picked for an unread paper that is in the bibliography.
            if (!ok && onPick != null && row.status != PaperRow.Status.NOT_IN_BIBLIOGRAPHY) {
                // All three conditions must hold: not read, a callback given, and in the
                // bibliography, so a NOT_IN_BIBLIOGRAPHY row in the unread section shows its
                // status without the button.
                OutlinedButton(onClick = onPick) { Text(t.t("papers.pick_pdf")) }
            }
        }
    }
}

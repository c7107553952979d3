/*
 * Shows one claim beside the text of the paper it cites, so the user can read candidate passages,
 * pick one as evidence and accept or reject the claim. CompareScreen puts the content in a
 * scaffold with a back button, and CompareContent chooses a locked, two-column or one-column
 * layout, filling lazy lists through LazyListScope builders. The state they share is
 * model.chosenPassages, keyed by claim index: tapping a candidate or a paper paragraph writes it,
 * the claim section reads it to mark the claim, and the decision stores it as evidence. Marks from
 * Highlighter become styled spans through marked.
 */
package com.bradania.check.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.bradania.check.app.CheckResult
import com.bradania.check.app.Claim
import com.bradania.check.app.ClaimBucket
import com.bradania.check.app.DecisionStatus
import com.bradania.check.app.Highlighter
import com.bradania.check.app.PaperText
import com.bradania.check.app.Paragraph

/** The claim at [index] beside the paper it cites, on a screen of its own. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompareScreen(model: CheckModel, run: CheckRun, index: Int, wide: Boolean) {
    val t = model.texts
    // The title shows index + 1, so the claim at index 0 is titled as claim 1.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(t.f("compare.title", index + 1)) },
                navigationIcon = {
                    IconButton(onClick = { model.back() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, t.t("common.back"))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // The next open claim replaces this screen rather than stacking on it.
            CompareContent(model, run, index, wide) { model.replaceTop(Route.Compare(it)) }
        }
    }
}

/**
 * The comparison itself: the claim, its verdict and decision, the candidate passages and the cited
 * paper's text. Wide layouts put the paper in a column of its own. [onNext] opens another claim.
 */
@Composable
fun CompareContent(model: CheckModel, run: CheckRun, index: Int, wide: Boolean, onNext: (Int) -> Unit) {
    // A finished result's claim is preferred, and the loaded claim list is the fallback, so
    // pending claims still show. When the index is out of range in both, nothing is drawn.
    val claim = run.results.getOrNull(index)?.claim ?: run.loaded.claims.getOrNull(index) ?: return
    // Keyed by the index, so drafts and the chosen paper start afresh for another claim.
    key(index) {
        // The first cited key is shown first. A claim with no keys leaves paperKey, reference and
        // paper null, so the paper section shows its empty message.
        var paperKey by remember { mutableStateOf(claim.keys.firstOrNull()) }
        val reference = paperKey?.let { run.loaded.referencesByKey[it] }
        // The paper text is loaded again whenever the reference changes. Until loading finishes
        // the value is null, so the empty message shows for a moment.
        val paper by produceState<PaperText?>(null, reference) { value = reference?.let { run.paperText(it) } }
        val free = run.freeLine(model.isPro, run.session.isSample)
        // Claims past the free line for this user and session show only the locked list, with no
        // paper column.
        if (!free.shows(index)) {
            LazyColumn(Modifier.fillMaxSize()) { lockedItems(model, run, index, claim, onNext) }
        } else if (wide) {
            Row(Modifier.fillMaxSize()) {
                LazyColumn(Modifier.weight(1f)) { claimItems(model, run, index, claim, onNext) }
                LazyColumn(Modifier.weight(1f)) { paperItems(model, index, claim, paperKey, paper) { paperKey = it } }
            }
        } else {
            // On narrow layouts the paper follows the claim sections in one list.
            LazyColumn(Modifier.fillMaxSize()) {
                claimItems(model, run, index, claim, onNext)
                paperItems(model, index, claim, paperKey, paper) { paperKey = it }
            }
        }
    }
}

/** A claim past the free line: its text, and the way to unlock it. */
private fun LazyListScope.lockedItems(model: CheckModel, run: CheckRun, index: Int, claim: Claim, onNext: (Int) -> Unit) {
    val t = model.texts
    item {
        Section(footer = { FooterText(t.t("free.locked.footer")) }) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // With no passage the claim is shown unmarked.
                ClaimText(claim.text, null)
                IconLabel(Icons.Outlined.Lock, t.t("compare.locked"))
                Button(onClick = { model.present(Sheet.Paywall("compare")) }) { Text(t.t("free.unlock")) }
            }
        }
    }
    // The next button is still offered, so a locked claim does not strand the user.
    nextItem(model, run, index, onNext)
}

private fun LazyListScope.claimItems(model: CheckModel, run: CheckRun, index: Int, claim: Claim, onNext: (Int) -> Unit) {
    val t = model.texts
    // Null while the claim is still being checked.
    val result = run.results.getOrNull(index)
    val chosen = model.chosenPassages[index]
    // The claim is marked against the passage the user chose, else the judgment's evidence, else
    // the best candidate.
    val passage = chosen?.text ?: result?.judgment?.evidence?.paragraph?.text
        ?: result?.candidates?.firstOrNull()?.paragraph?.text
    item {
        Section(header = t.t("compare.claim")) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ClaimText(claim.text, passage)
                // Each cited work becomes one line of key, locator and title, with missing parts
                // dropped. For example, key k1 with no locator and title T gives "k1 · T".
                claim.works.forEach { work ->
                    val title = run.loaded.referencesByKey[work.key]?.title
                    FooterText(listOfNotNull(work.key, work.locator, title).joinToString(" · "))
                }
            }
        }
    }
    // A pending claim shows only its text and a pending note. The early return also leaves out the
    // next button.
    if (result == null) {
        item { Section { Text(t.t("compare.pending"), Modifier.padding(16.dp), color = Tints.secondary()) } }
        return
    }
    // VerdictSection draws nothing while the claim has no bucket.
    item { VerdictSection(model, run, index, result) }
    item { DecisionSection(model, run, index, result) }
    item {
        Section(
            header = t.t("compare.chosen"),
            footer = { FooterText(t.t("compare.chosen.footer")) },
        ) {
            // The passage the user chose is listed first. The search row below opens a paper
            // search for this same claim index.
            chosen?.let { p ->
                ListRow { PassageText(p, claim.text) }
            }
            ListRow(onClick = { model.present(Sheet.PaperSearch(index)) }, divider = false) {
                IconLabel(Icons.Outlined.Search, t.t("compare.search"))
            }
        }
    }
    if (result.candidates.isNotEmpty()) {
        item {
            Section(header = t.t("compare.candidates")) {
                result.candidates.forEachIndexed { i, c ->
                    // Choosing a candidate makes it the evidence recorded with the decision.
                    ListRow(onClick = { model.chosenPassages[index] = c.paragraph }, divider = i < result.candidates.size - 1) {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Shows the candidate's key and page, so passages from different
                            // papers can be told apart.
                            FooterText(t.f("compare.passage.where", c.key, c.paragraph.page))
                            PassageText(c.paragraph, claim.text)
                        }
                    }
                }
            }
        }
    }
    nextItem(model, run, index, onNext)
}

@Composable
private fun VerdictSection(model: CheckModel, run: CheckRun, index: Int, result: CheckResult) {
    val t = model.texts
    // With no bucket the whole verdict section is left out, not shown empty.
    val bucket = run.bucket(index) ?: return
    Section(header = t.t("compare.verdict")) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            IconLabel(BucketLook.icon(bucket), t.t("bucket.${bucket.id}"), tint = BucketLook.tint(bucket), bold = true)
            // Each issue id is looked up as "issue.<id>" in the texts.
            result.judgment.issues.forEach { FooterText(t.t("issue.$it")) }
        }
    }
}

/** Accept or reject the claim with a note, or undo the decision taken. */
@Composable
private fun DecisionSection(model: CheckModel, run: CheckRun, index: Int, result: CheckResult) {
    val t = model.texts
    // A claim with no decision counts as pending, and its note draft starts empty.
    val decision = run.decision(result)
    val status = decision?.status ?: DecisionStatus.PENDING
    var note by rememberDraft(decision?.note ?: "")
    // Every button goes through this lambda, so the note and chosen passage at the time of the tap
    // are recorded. Undo sets the status back to PENDING and passes them too.
    val decide = { s: DecisionStatus -> run.decide(result, s, note, evidence = model.chosenPassages[index]) }
    Section(header = t.t("compare.decision")) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(t.t("decision.${status.name.lowercase()}"), fontWeight = FontWeight.SemiBold)
            OutlinedTextField(
                value = note,
                onValueChange = { note = it },
                label = { Text(t.t("decision.note")) },
                modifier = Modifier.fillMaxWidth(),
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Pending claims offer accept and reject. A decided claim offers only undo.
                if (status == DecisionStatus.PENDING) {
                    Button(onClick = { decide(DecisionStatus.ACCEPTED) }) { Text(t.t("decision.accept")) }
                    OutlinedButton(onClick = { decide(DecisionStatus.REJECTED) }) { Text(t.t("decision.reject")) }
                } else {
                    OutlinedButton(onClick = { decide(DecisionStatus.PENDING) }) { Text(t.t("decision.undo")) }
                }
            }
        }
    }
}

/** The next open claim, skipping those past the free line. */
private fun LazyListScope.nextItem(model: CheckModel, run: CheckRun, index: Int, onNext: (Int) -> Unit) {
    item {
        val free = run.freeLine(model.isPro, run.session.isSample)
        // Under a limited free line, the next claim is found with claims past the line skipped,
        // and claims with no bucket yet are counted as REVIEW. Otherwise run.next picks it. Null
        // means there is no next claim, and a footer says so.
        val next = if (free.isLimited) free.next(index, run.buckets.map { it ?: ClaimBucket.REVIEW }) else run.next(index)
        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.CenterEnd) {
            if (next != null) {
                TextButton(onClick = { onNext(next) }) {
                    IconLabel(Icons.AutoMirrored.Outlined.ArrowForward, model.texts.t("compare.next"))
                }
            } else {
                FooterText(model.texts.t("compare.no_next"))
            }
        }
    }
}

/** The cited paper's text, one of the claim's works at a time. */
private fun LazyListScope.paperItems(
    model: CheckModel,
    index: Int,
    claim: Claim,
    paperKey: String?,
    paper: PaperText?,
    onPaper: (String) -> Unit,
) {
    val t = model.texts
    // Chips appear only when the claim cites more than one work. Tapping one changes paperKey, and
    // that reloads the paper.
    if (claim.keys.size > 1) {
        item {
            FlowRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                claim.keys.forEach { k -> FilterChip(selected = k == paperKey, onClick = { onPaper(k) }, label = { Text(k) }) }
            }
        }
    }
    // A paper that is not loaded, or has no evidence paragraphs, gives an empty list. The section
    // header still shows, with the empty message under it.
    val paragraphs = paper?.evidenceParagraphs.orEmpty()
    item {
        Section(header = t.t("compare.paper")) {
            if (paragraphs.isEmpty()) {
                Text(t.t("compare.paper.none"), Modifier.padding(16.dp), color = Tints.secondary())
            }
        }
    }
    // Highlighted paragraphs get a light primary background, and the rest use the surface
    // container colour. Tapping any of them makes it the chosen passage for this claim.
    items(paragraphs) { p ->
        // Highlighted paragraphs stand out; any paragraph can be chosen as the evidence.
        Box(
            Modifier.padding(horizontal = 16.dp, vertical = 2.dp).fillMaxWidth()
                .background(
                    if (p.isHighlight) MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)
                    else MaterialTheme.colorScheme.surfaceContainer,
                    RoundedCornerShape(8.dp),
                ),
        ) {
            ListRow(onClick = { model.chosenPassages[index] = p }, divider = false) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    FooterText(t.f("compare.page", p.page))
                    PassageText(p, claim.text)
                }
            }
        }
    }
}

/** The claim, its shared terms and backed numbers marked, and numbers the passage lacks in red. */
@Composable
private fun ClaimText(text: String, passage: String?) {
    // With no passage there is nothing to compare against, so empty Marks leave the claim plain.
    val marks = passage?.let { Highlighter.claimMarks(text, it) } ?: Highlighter.Marks()
    ContentDirectionOf(text) {
        Text(marked(text, marks, MaterialTheme.colorScheme.primary), style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
private fun PassageText(p: Paragraph, claim: String) {
    // Passage marks are computed against the claim, the reverse of ClaimText, so shared terms
    // light up on both sides.
    ContentDirectionOf(p.text) {
        Text(
            marked(p.text, Highlighter.passageMarks(p.text, claim), MaterialTheme.colorScheme.primary),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Shared words get a 15% accent background, backed numbers are green and semi-bold, and numbers
 * the passage lacks are red and underlined. The mark ranges are inclusive, so each span end is
 * last + 1. For example, the range 4..7 styles characters 4 through 7 as the span from 4 to 8.
 */
private fun marked(text: String, marks: Highlighter.Marks, accent: Color): AnnotatedString = buildAnnotatedString {
    append(text)
    // The ranges are inclusive; the span end is not.
    marks.words.forEach { addStyle(SpanStyle(background = accent.copy(alpha = 0.15f)), it.first, it.last + 1) }
    marks.numbers.forEach { addStyle(SpanStyle(color = Tints.green, fontWeight = FontWeight.SemiBold), it.first, it.last + 1) }
    marks.missingNumbers.forEach {
        addStyle(SpanStyle(color = Tints.red, textDecoration = TextDecoration.Underline), it.first, it.last + 1)
    }
}

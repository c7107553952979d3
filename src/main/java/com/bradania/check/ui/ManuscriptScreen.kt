/*
 * Draws one open manuscript: a top bar with back, stop or rerun, and settings, then a body picked
 * by the session's state. A loading session shows a spinner and a failed one its message. A ready
 * session shows the run's progress, a tab row and that tab's items in a lazy column. The Sentences
 * items come from the trail helpers, the own-key items, the claims grouped by bucket and a locked
 * section for claims past the free line. The chosen claim is an index held in a state keyed on the
 * run: wide windows show it in a compare pane beside the list, and narrow ones push a compare
 * route instead.
 */
package com.bradania.check.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * One opened manuscript: its run's progress and the Sentences, References and Papers tabs. On
 * wide windows a chosen claim is compared beside the list; on narrow ones it opens on its own
 * screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ManuscriptScreen(model: CheckModel, session: ManuscriptSession, wide: Boolean) {
    val t = model.texts
    val run = session.run
    // The launch tab only picks the first tab shown; an unknown id starts on the sentences.
    var tab by remember(session) {
        // Keyed on the session, so opening another manuscript starts again from the launch tab.
        mutableStateOf(ManuscriptTab.entries.firstOrNull { it.id == model.launch.tab } ?: ManuscriptTab.SENTENCES)
    }
    // The claim shown in the side pane, by index; keyed on the run, so a new run starts with none
    // chosen.
    val selected = remember(run) { mutableStateOf<Int?>(null) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(session.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = { model.back() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, t.t("common.back"))
                    }
                },
                actions = {
                    // A running check can be stopped; a loaded one judged again.
                    if (run?.isRunning == true) {
                        // run is non-null here because the check above compared its isRunning with
                        // true.
                        IconButton(onClick = { run.stop() }) { Icon(Icons.Outlined.Stop, t.t("run.stop")) }
                    } else if (session.state !is ManuscriptSession.State.Loading) {
                        // Rerun is offered in the failed and ready states whenever nothing is
                        // running.
                        IconButton(onClick = { session.rerun() }) { Icon(Icons.Outlined.Refresh, t.t("run.rerun")) }
                    }
                    IconButton(onClick = { model.present(Sheet.Settings) }) {
                        Icon(Icons.Outlined.Settings, t.t("settings.title"))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // The state is read once into a local, so every branch sees the same value and Failed
            // and Ready can be smart-cast.
            when (val state = session.state) {
                ManuscriptSession.State.Loading -> Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                    Text(t.t("manuscript.loading"), color = Tints.secondary())
                }
                is ManuscriptSession.State.Failed -> Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                    Text(state.message)
                }
                is ManuscriptSession.State.Ready -> {
                    // This branch is driven by the ready state's own run, not by session.run from
                    // the top.
                    val r = state.run
                    // Runs whenever the phase changes, so a requested comparison opens once the run
                    // has finished.
                    LaunchedEffect(r, r.phase) { autoOpenCompare(model, r, wide, selected) }
                    Column(Modifier.fillMaxSize()) {
                        RunProgress(model, r)
                        // selectedTabIndex uses the enum ordinal, so the tabs must appear in
                        // entries order, as the loop below keeps them.
                        PrimaryTabRow(
                            selectedTabIndex = tab.ordinal,
                            containerColor = MaterialTheme.colorScheme.background,
                        ) {
                            ManuscriptTab.entries.forEach { entry ->
                                Tab(
                                    selected = tab == entry,
                                    onClick = { tab = entry },
                                    text = { Text(t.t(entry.key)) },
                                )
                            }
                        }
                        Row(Modifier.fillMaxSize()) {
                            Box(Modifier.weight(1f).fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                                LazyColumn(Modifier.readable(720)) {
                                    // Only the current tab's items are built; switching tabs
                                    // rebuilds the column's content.
                                    when (tab) {
                                        ManuscriptTab.SENTENCES -> sentenceItems(model, session, r, wide, selected)
                                        ManuscriptTab.REFERENCES -> healthItems(model, session, r)
                                        ManuscriptTab.PAPERS -> paperItems(model, session, r)
                                    }
                                }
                            }
                            val index = selected.value
                            // The pane needs all three conditions: a wide window, the Sentences
                            // tab and a chosen claim. On other tabs the choice is kept but hidden.
                            if (wide && tab == ManuscriptTab.SENTENCES && index != null) {
                                VerticalDivider()
                                // Both halves weigh 1f, so the list and the pane split the width
                                // equally.
                                Box(Modifier.weight(1f).fillMaxSize()) {
                                    // The pane is drawn with wide = false, and its callback writes
                                    // any index it reports back into selected, which also moves
                                    // the highlight in the list.
                                    CompareContent(model, r, index, wide = false) { selected.value = it }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The run's phase as a bar and a line; a finished, complete run shows nothing. */
@Composable
private fun RunProgress(model: CheckModel, run: CheckRun) {
    val t = model.texts
    // Preparing and Confirming carry no counts, so their bar is indeterminate; Rules and Model
    // fill by done over total.
    when (val phase = run.phase) {
        CheckRun.Phase.Preparing, CheckRun.Phase.Confirming -> Column(Modifier.fillMaxWidth()) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            ProgressLine(t.t(if (phase == CheckRun.Phase.Confirming) "run.confirming" else "run.preparing"))
        }
        is CheckRun.Phase.Rules -> Column(Modifier.fillMaxWidth()) {
            // The progress is passed as a lambda, so the bar reads the fraction when it draws.
            LinearProgressIndicator({ fraction(phase.done, phase.total) }, Modifier.fillMaxWidth())
            ProgressLine(t.f("run.rules", phase.done, phase.total))
        }
        is CheckRun.Phase.Model -> Column(Modifier.fillMaxWidth()) {
            LinearProgressIndicator({ fraction(phase.done, phase.total) }, Modifier.fillMaxWidth())
            ProgressLine(t.f("run.model", phase.done, phase.total))
        }
        is CheckRun.Phase.Finished -> if (!phase.complete) ProgressLine(t.t("run.incomplete"))
    }
}

/**
 * A zero total gives 0f instead of dividing; 3 done of 12 gives 0.25.
 */
private fun fraction(done: Int, total: Int): Float = if (total > 0) done.toFloat() / total else 0f

@Composable
private fun ProgressLine(text: String) {
    Text(
        text,
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        color = Tints.secondary(),
        style = MaterialTheme.typography.bodySmall,
    )
}

/** The Sentences tab: the trail-folder card, the own-key items, the claims by bucket and the free line. */
private fun LazyListScope.sentenceItems(
    model: CheckModel,
    session: ManuscriptSession,
    run: CheckRun,
    wide: Boolean,
    selected: MutableState<Int?>,
) {
    val t = model.texts
    // The trail items and the own-key items come first, above the claims.
    trailItems(model, session)
    ownKeyRunItems(model, run)

    // The free line is worked out from Pro and from whether this is the sample, and it decides
    // which claim indices may be shown.
    val free = run.freeLine(model.isPro, session.isSample)
    val groups = run.groups
    // Locked claims are listed apart, so their buckets are not given away by the section they sit in.
    val locked = groups.flatMap { it.indices }.filter { !free.shows(it) }.sorted()
    // Wide windows choose the claim for the side pane; narrow ones push a compare screen for it.
    val open: (Int) -> Unit = { i -> if (wide) selected.value = i else model.push(Route.Compare(i)) }

    // The empty note waits until the run is not running, so a check still under way does not show
    // it.
    if (groups.isEmpty() && !run.isRunning) {
        item {
            Section { Text(t.t("manuscript.no_claims"), Modifier.padding(16.dp), color = Tints.secondary()) }
        }
    }
    groups.forEach { group ->
        val shown = group.indices.filter { free.shows(it) }
        // A bucket whose claims all lie past the free line gets no section at all, not even a
        // header.
        if (shown.isEmpty()) return@forEach
        item(key = "bucket-${group.bucket.id}") {
            Section(header = t.t("bucket.${group.bucket.id}")) {
                // The divider goes under every shown claim but the last; with shown [2, 5, 9],
                // claims 2 and 5 get one.
                shown.forEachIndexed { n, i ->
                    ClaimRow(run, i, selected = wide && selected.value == i, divider = n < shown.size - 1) { open(i) }
                }
            }
        }
    }
    if (locked.isNotEmpty()) {
        // The header's number is whatever free.lockedCount gives for the sorted locked indices.
        item(key = "locked") { LockedSection(model, free.lockedCount(locked)) }
    }
    // Where a folder can be chosen and the offer is closed, it can be brought back.
    if (!session.offersTrailFolder && session.canChooseTrailFolder) {
        item {
            TextButton(onClick = { session.offerTrailFolderAgain() }, Modifier.padding(horizontal = 16.dp)) {
                Text(t.t("trail.folder.offer_again"))
            }
        }
    }
}

@Composable
private fun ClaimRow(run: CheckRun, index: Int, selected: Boolean, divider: Boolean, onClick: () -> Unit) {
    // Nothing is drawn for an index that has no result or no bucket in the run.
    val result = run.results[index] ?: return
    val bucket = run.bucket(index) ?: return
    ListRow(onClick = onClick, divider = divider) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // The bucket's icon and tint mark each row, and the icon carries no description.
            Icon(BucketLook.icon(bucket), null, Modifier.size(20.dp), tint = BucketLook.tint(bucket))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                ContentDirectionOf(result.claim.text) {
                    Text(
                        result.claim.text,
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The claim's reference keys, joined with commas, are shown under its text.
                FooterText(result.claim.keys.joinToString(", "))
            }
        }
    }
}

/** The claims past the free line: how many, and the way to unlock them. */
@Composable
private fun LockedSection(model: CheckModel, count: Int) {
    val t = model.texts
    Section(
        header = t.f("free.locked", count),
        footer = { FooterText(t.t("free.locked.footer")) },
    ) {
        // The paywall is told it was opened from the free line.
        ListRow(onClick = { model.present(Sheet.Paywall("free_line")) }, divider = false) {
            IconLabel(Icons.Outlined.Lock, t.t("free.unlock"))
        }
    }
}

/** Where the trail is kept: the offer of a folder of the manuscript's own, its notices and its move. */
private fun LazyListScope.trailItems(model: CheckModel, session: ManuscriptSession) {
    val t = model.texts
    // The offer stays while the session offers a trail folder; choosing a folder and keeping the
    // trail in the app are its two answers.
    if (session.offersTrailFolder) {
        item(key = "trail-offer") {
            // Showing the offer is remembered, so it is not made again unless a folder was chosen.
            LaunchedEffect(session) { session.trailOfferShown() }
            Section(footer = { FooterText(t.t("trail.folder.offer.footer")) }) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    IconLabel(Icons.Outlined.Folder, t.t("trail.folder.offer"), bold = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { session.chooseTrailFolder() }) { Text(t.t("trail.folder.choose")) }
                        TextButton(onClick = { session.keepTrailInApp() }) { Text(t.t("trail.folder.keep")) }
                    }
                }
            }
        }
    }
    // A notice about the chosen folder stays until it is dismissed, and both of its buttons clear
    // it.
    session.trailFolderNotice?.let { notice ->
        item(key = "trail-notice") {
            // Each notice kind has its own text; only NotContaining carries a name to fill in.
            val text = when (notice) {
                is ManuscriptSession.TrailFolderNotice.NotContaining -> t.f("trail.folder.not_containing", notice.name)
                ManuscriptSession.TrailFolderNotice.Unwritable -> t.t("trail.folder.unwritable")
                ManuscriptSession.TrailFolderNotice.BesideUnreadable -> t.t("trail.folder.beside_unreadable")
                ManuscriptSession.TrailFolderNotice.WriteFailed -> t.t("trail.folder.write_failed")
            }
            Section {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(text, style = MaterialTheme.typography.bodyMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Only notices that allow it offer choosing a folder again.
                        if (notice.canChooseAgain) {
                            // The notice is cleared before asking for a folder, so any notice that
                            // the new choice sets is not wiped out by the clear.
                            OutlinedButton(onClick = {
                                session.trailFolderNotice = null
                                session.chooseTrailFolder()
                            }) { Text(t.t("trail.folder.choose_again")) }
                        }
                        TextButton(onClick = { session.trailFolderNotice = null }) { Text(t.t("common.ok")) }
                    }
                }
            }
        }
    }
    // A note of where the trail moved stays in the list; nothing in this file clears it.
    session.trailMoved?.let { outcome ->
        item(key = "trail-moved") {
            Box(Modifier.padding(horizontal = 28.dp, vertical = 4.dp)) {
                // The text key is built from the outcome's name in lower case, so every outcome
                // needs a matching trail.moved key.
                FooterText(t.t("trail.moved.${outcome.name.lowercase()}"))
            }
        }
    }
}

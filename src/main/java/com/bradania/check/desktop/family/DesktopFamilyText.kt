package com.bradania.check.desktop.family

import com.bradania.check.engine.PaperInput
import com.bradania.check.engine.Reference
import com.bradania.family.CheckTextAnswer
import com.bradania.family.CheckTextRequest
import com.bradania.family.PaperRef
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.UUID

/**
 * Asks the family's editions for paper texts through the watched folder and keeps what comes back on this
 * PC's shelf.
 */
class DesktopFamilyText(val folder: FamilyTextFolder, val shelf: FamilyTextShelf) {

    /**
     * Part one: ask the family for whatever this PC is missing.
     */
    fun ask(
        wanted: List<WantedPaper>,
        installed: List<String>,
        now: Instant,
        newId: () -> String = { UUID.randomUUID().toString().uppercase() },
    ): List<CheckTextRequest> {
        // Nobody answers the same thing twice: a paper already on the shelf, or one every installed edition
        // has answered recently, does not belong in another request.
        val missing = wanted.filter { shelf.entry(it.ref, it.doi) == null && !answeredRecently(it, installed, now) }
        // Only requests the folder accepted are returned, so a request whose write fails is
        // dropped rather than reported as asked.
        return plan(missing, folder.requests(), now, newId).filter { folder.write(it) }
    }

    /**
     * True when every edition that could answer this paper has done so less than [ASK_AGAIN_AFTER] ago.
     */
    private fun answeredRecently(wanted: WantedPaper, installed: List<String>, now: Instant): Boolean {
        val answering = installed.filter { wanted.item.isAnsweredBy(it) }
        // When no installed edition can answer the paper, nothing counts as answered recently.
        if (answering.isEmpty()) return false
        val notes = shelf.notes(wanted.identity)
        // Every answering edition needs a note younger than ASK_AGAIN_AFTER. With notes from 23
        // and 25 hours ago, the older one lets the paper be asked again.
        return answering.all { edition -> val note = notes[edition]; note != null && now.toEpochMilli() - note.atMillis < ASK_AGAIN_AFTER.toMillis() }
    }

    /**
     * Part two: take in what the editions found, note how far each request has got, and close what is
     * finished. A text already on the shelf is not fetched again.
     */
    fun collect(installed: List<String>, now: Instant): Pass {
        val removed = mutableListOf<String>()
        // Expired requests are cleared before the rest are read, and their ids count as removed.
        removed += folder.removeExpiredRequests(now)
        val received = mutableListOf<PaperRef>()
        val live = mutableListOf<CheckTextRequest>()
        val answers = mutableMapOf<String, Map<String, CheckTextAnswer>>()
        val edits = mutableMapOf<String, MutableMap<String, FamilyTextShelf.Note>>()
        var blocked = 0

        for (request in folder.requests()) {
            val answered = mutableMapOf<String, CheckTextAnswer>()
            val held = mutableSetOf<String>()
            // Answers are read from every known edition, not only the installed ones.
            for (edition in EDITIONS) {
                val answer = folder.answer(edition, request.id) ?: continue
                answered[edition] = answer
                for (item in answer.papers) {
                    // The item's index says which of the request's papers it answers.
                    val paper = request.papers.getOrNull(item.index) ?: continue
                    // Without an identity the answer leaves no note on the shelf.
                    val identity = WantedPaper.of("", paper.ref, paper.doi)?.identity
                    if (identity != null) {
                        edits.getOrPut(identity) { mutableMapOf() }[edition] =
                            FamilyTextShelf.Note(item.status, edition, answer.updatedAt.toEpochMilli())
                    }
                    val ref = item.ref
                    val sha1 = item.contentSha1
                    // Items that are not ready, lack a ref or hash, or are already shelved under
                    // that ref and hash are never fetched.
                    if (item.status != CheckTextAnswer.Status.READY || ref == null || sha1 == null || shelf.has(ref, sha1)) {
                        continue
                    }
                    folder.text(edition, item)
                        .onSuccess { if (shelf.store(it, paper.doi, now)) { received += ref } }
                        .onFailure { error ->
                            when ((error as? FamilyTextFolder.TextException)?.failure) {
                                FamilyTextFolder.TextFailure.MISSING, FamilyTextFolder.TextFailure.MISMATCH -> {
                                    // A missing or mismatched file is waited for, not refused: the request
                                    // stays alive.
                                    held += edition
                                    // This overwrites the note just taken from the answer, and
                                    // edits already holds this identity from the getOrPut above.
                                    if (identity != null) edits[identity]?.put(edition, FamilyTextShelf.Note(CheckTextAnswer.Status.PENDING, edition, answer.updatedAt.toEpochMilli()))
                                }
                                else -> {
                                    // Any other failure, including an error that is not a
                                    // TextException, is counted and reported as Pass.refused.
                                    blocked++
                                    if (identity != null) edits[identity]?.put(edition, FamilyTextShelf.Note(CheckTextAnswer.Status.UNREADABLE, edition, answer.updatedAt.toEpochMilli()))
                                }
                            }
                        }
                }
            }

            // Editions whose file is still awaited count as unfinished and keep the request alive.
            // A request no installed edition can answer is settled at once, because all() over no
            // editions is true.
            if (isSettled(request, answered, installed, held)) {
                folder.removeRequest(request.id)
                removed += request.id
            } else {
                live += request
                answers[request.id] = answered
            }
        }
        // Notes are written once, after all requests have been read.
        shelf.record(edits)
        return Pass(received, live, answers, removed, blocked)
    }

    /**
     * What to say in front of each wanted paper: received, still being worked on, still asked, or the most
     * useful final answer.
     */
    fun states(wanted: List<WantedPaper>, pass: Pass, installed: List<String>): Map<String, FamilyPaperState> =
        wanted.mapNotNull { wantedPaper -> state(wantedPaper, pass, installed)?.let { wantedPaper.identity to it } }.toMap()

    private fun state(wanted: WantedPaper, pass: Pass, installed: List<String>): FamilyPaperState? {
        // A text on the shelf outranks every answer.
        val shelved = shelf.entry(wanted.ref, wanted.doi)
        if (shelved != null) return FamilyPaperState.Received(shelved.edition)
        // Editions the live requests still expect an answer from, and every final word said so far.
        val expected = mutableSetOf<String>()
        val final = mutableMapOf<String, CheckTextAnswer.Status>()
        // The first edition still working on the paper.
        var pending: String? = null
        for (request in pass.live) {
            for ((index, item) in request.papers.withIndex()) {
                if (!wanted.isAsked(item)) continue
                expected += installed.filter { item.isAnsweredBy(it) }
                val answered = pass.answers[request.id] ?: emptyMap()
                for ((edition, answer) in answered) {
                    val pick = answer.papers.firstOrNull { it.index == index } ?: continue
                    when (pick.status) {
                        // A ready text that is not yet on the shelf still shows as being worked
                        // on. The first edition met in the answers map wins.
                        CheckTextAnswer.Status.READY, CheckTextAnswer.Status.PENDING -> if (pending == null) pending = edition
                        else -> final[edition] = pick.status
                    }
                }
            }
        }
        // A paper still being worked on outranks one still asked, which in turn outranks any final
        // answer.
        if (pending != null) return FamilyPaperState.Pending(pending)
        if ((expected - final.keys).any()) return FamilyPaperState.Asked
        // When live requests hold no final answer, the notes kept from earlier passes decide.
        return best(final) ?: best(shelf.notes(wanted.identity).mapValues { it.value.status })
    }

    /** The papers whose text this PC already holds, as input for the check. */
    fun papers(references: List<Reference>): List<PaperInput> = references.mapNotNull { reference ->
        val shelved = shelf.entry(reference.familyRef?.let { PaperRef.parse(it) }, reference.doi) ?: return@mapNotNull null
        // A shelf entry without readable JSON gives the check no input for that reference.
        val text = shelf.json(shelved) ?: return@mapNotNull null
        PaperInput(reference.key, reference.doi, pageTexts = text)
    }

    /**
     * The exchange as one check starts: take in what the editions found, ask for the cited papers still
     * missing, and hand the check the texts on the shelf.
     */
    fun forCheck(references: List<Reference>, family: DesktopFamilyFolder, now: Instant = Instant.now()): List<PaperInput> {
        val installed = installed(family)
        collect(installed, now)
        ask(references.mapNotNull { WantedPaper.of(it, installed.toSet()) }, installed, now)
        return papers(references)
    }

    /** What one pass of the watched folder brought about. */
    data class Pass(
        val received: List<PaperRef> = emptyList(),
        val live: List<CheckTextRequest> = emptyList(),
        /** Request id to edition to that edition's answer. */
        val answers: Map<String, Map<String, CheckTextAnswer>> = emptyMap(),
        val removed: List<String> = emptyList(),
        val refused: Int = 0,
    )

    companion object {
        /** The editions, in order of preference. */
        val EDITIONS = listOf("zotero", "mendeley", "read")

        /** How long an edition's answer keeps a paper from being asked again. */
        val ASK_AGAIN_AFTER: Duration = Duration.ofDays(1)

        /** Final answers, in the order they are preferred for display. */
        private val FINAL_ORDER = listOf(
            CheckTextAnswer.Status.NOT_ON_DEVICE,
            CheckTextAnswer.Status.NO_PDF,
            CheckTextAnswer.Status.UNREADABLE,
            CheckTextAnswer.Status.TOO_LARGE,
            CheckTextAnswer.Status.NOT_IN_LIBRARY,
        )

        /** The editions installed on this PC, in order of preference. */
        fun installed(family: DesktopFamilyFolder): List<String> {
            val here = family.installedEditions()
            // The order comes from EDITIONS, not from the folder.
            return EDITIONS.filter { it in here }
        }

        /**
         * The text exchange for this PC, with its shelf kept under [appData].
         */
        fun forThisPc(family: DesktopFamilyFolder, appData: File): DesktopFamilyText =
            DesktopFamilyText(FamilyTextFolder(family), FamilyTextShelf(File(appData, "family-texts")))

        /**
         * The new requests one check should write: wanted papers that no live request already asks for,
         * at most 500 to a request.
         */
        fun plan(wanted: List<WantedPaper>, live: List<CheckTextRequest>, now: Instant, newId: () -> String): List<CheckTextRequest> {
            // An expired request no longer counts as asking for its papers.
            val alive = live.filter { !it.hasExpired(now) }
            // One question per paper identity.
            val missing = wanted
                .distinctBy { it.identity }
                .filter { wantedPaper -> alive.none { request -> request.papers.any { wantedPaper.isAsked(it) } } }
                .map { it.item }
            // For example, 1,201 papers become three requests of 500, 500 and 201, each with its
            // own id and the same time.
            return missing.chunked(500).map { CheckTextRequest(newId(), now, it) }
        }

        /** A request leaves the folder when every expected edition has finished and nothing more will come. */
        fun isSettled(
            request: CheckTextRequest,
            answers: Map<String, CheckTextAnswer>,
            installed: List<String>,
            unfinished: Set<String> = emptySet(),
        ): Boolean = installed.filter { edition -> request.papers.any { it.isAnsweredBy(edition) } }
            .all { edition ->
                val answer = answers[edition] ?: return false
                // An answer the edition has not marked complete keeps the request open.
                if (!answer.complete) return false
                // A pending or not-on-device paper, or a file that has not arrived yet, keeps the request alive.
                answer.papers.none { it.status == CheckTextAnswer.Status.PENDING || it.status == CheckTextAnswer.Status.NOT_ON_DEVICE } && edition !in unfinished
            }

        /** The most useful final answer: earlier statuses first, then earlier editions. */
        internal fun best(byEdition: Map<String, CheckTextAnswer.Status>): FamilyPaperState? =
            FINAL_ORDER.firstNotNullOfOrNull { status ->
                byEdition.filterValues { it == status }.keys.sortedWith(compareBy({ rank(it) }, { it })).firstOrNull()
                    ?.let {
                        // NOT_IN_LIBRARY is the last status in FINAL_ORDER and carries no edition.
                        when (status) {
                            CheckTextAnswer.Status.NOT_ON_DEVICE -> FamilyPaperState.NotOnDevice(it)
                            CheckTextAnswer.Status.NO_PDF -> FamilyPaperState.NoPdf(it)
                            CheckTextAnswer.Status.UNREADABLE -> FamilyPaperState.Unreadable(it)
                            CheckTextAnswer.Status.TOO_LARGE -> FamilyPaperState.TooLarge(it)
                            else -> FamilyPaperState.NotInLibrary
                        }
                    }
            }

        /**
         * Editions not in EDITIONS rank after every known one, and sortedWith then orders them by
         * name.
         */
        private fun rank(edition: String): Int = EDITIONS.indexOf(edition).let { if (it < 0) EDITIONS.size else it }
    }
}

/*
 * Lets the user pick a passage for one claim from the papers it cites. The paragraphs are gathered
 * once per claim index in a produced state. On every recomposition they are filtered by the
 * trimmed query, ignoring case, and grouped under each reference key. Picking a paragraph stores
 * it in model.chosenPassages under the claim's index, then dismisses the sheet.
 */
package com.bradania.check.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.check.app.Paragraph

/**
 * The paragraphs of the papers the claim at the sheet's index cites, filtered by a typed query.
 * Choosing one makes it the claim's chosen passage and closes the sheet.
 */
@Composable
fun PaperSearchSheet(model: CheckModel, run: CheckRun, sheet: Sheet.PaperSearch) {
    val t = model.texts
    // The claim is taken from the results when there is one, else from the loaded claims; with
    // neither, no papers are gathered and the list shows the none line.
    val claim = run.results.getOrNull(sheet.index)?.claim ?: run.loaded.claims.getOrNull(sheet.index)
    // Null while the papers are being read; each cited paper's prose paragraphs, by key.
    val papers by produceState<List<Pair<String, List<Paragraph>>>?>(null, sheet.index) {
        // Keys are made distinct, so a paper cited twice is listed once and each lazy item key
        // stays unique. A key with no reference, or one for which paperText gives null, yields an
        // empty list.
        value = claim?.keys.orEmpty().distinct().map { key ->
            key to run.loaded.referencesByKey[key]?.let { run.paperText(it) }?.evidenceParagraphs.orEmpty()
        }
    }
    var query by rememberDraft()
    SheetPage(title = t.t("search.title"), onClose = { model.dismiss(sheet) }) {
        Column(Modifier.fillMaxSize()) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = { Text(t.t("search.placeholder")) },
                leadingIcon = { Icon(Icons.Outlined.Search, null) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(16.dp),
            )
            // Until the produced state has a value only the spinner shows, and the early return
            // skips the results.
            val all = papers
            if (all == null) {
                Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                return@Column
            }
            // An empty query keeps every paragraph; otherwise a paragraph stays when its text
            // contains the query, ignoring case, so "Cell" matches "cells".
            val needle = query.trim()
            // Each paper keeps only its matching paragraphs, and papers left with none are dropped
            // along with their header.
            val found = all.map { (key, paragraphs) ->
                key to paragraphs.filter { needle.isEmpty() || it.text.contains(needle, ignoreCase = true) }
            }.filter { it.second.isNotEmpty() }
            LazyColumn(Modifier.fillMaxSize()) {
                // The none line shows when no paper has a matching paragraph, which also covers a
                // claim with no keys.
                if (found.isEmpty()) {
                    item { Section { Text(t.t("search.none"), Modifier.padding(16.dp), color = Tints.secondary()) } }
                }
                found.forEach { (key, paragraphs) ->
                    item(key = key) {
                        Section(header = key) {
                            // Choosing writes the passage before dismissing, so the sheet closes
                            // only once the claim has it.
                            paragraphs.forEachIndexed { i, p ->
                                ListRow(
                                    onClick = {
                                        model.chosenPassages[sheet.index] = p
                                        model.dismiss(sheet)
                                    },
                                    divider = i < paragraphs.size - 1,
                                ) {
                                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                        // Each paragraph shows its page above at most six lines of
                                        // its text.
                                        FooterText(t.f("compare.page", p.page))
                                        ContentDirectionOf(p.text) {
                                            Text(
                                                p.text,
                                                style = MaterialTheme.typography.bodyMedium,
                                                maxLines = 6,
                                                overflow = TextOverflow.Ellipsis,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

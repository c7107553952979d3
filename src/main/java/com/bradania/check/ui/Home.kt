/*
 * Draws the home screen: a top bar with a settings action, a card with buttons to open a
 * manuscript or the sample, and a list of recent manuscripts. Recents come from
 * model.recents.items as Compose state, so the list redraws whenever that flow emits. A local
 * openChoice flag is set by the Open button and shows OpenChoiceDialog. Its folder-or-files answer
 * goes to model.pickManuscript. Each recent row can be tapped to reopen it through model.open, or
 * swiped from end to start to drop it through model.removeRecent.
 */
package com.bradania.check.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.FindInPage
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.FolderZip
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.check.app.RecentManuscript
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(model: CheckModel) {
    // Every label on this screen is looked up by key through texts.t, so the wording follows
    // whatever catalogue the model holds.
    val texts = model.texts
    // collectAsState recomposes the screen on each new emission from model.recents.items, which
    // decides below whether the recent header and rows are emitted at all.
    val recents by model.recents.items.collectAsState()
    // Held with remember, so the flag lives only in this composition. It starts false, is set by
    // the Open button, and is cleared by either dismissing or picking in the dialog.
    var openChoice by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(texts.t("app.name")) },
                actions = {
                    IconButton(
                        onClick = { model.present(Sheet.Settings) },
                        modifier = Modifier.semantics { contentDescription = texts.t("settings.title") },
                    ) { Icon(Icons.Outlined.Settings, texts.t("settings.title")) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            LazyColumn(modifier = Modifier.readable(720)) {
                item {
                    Section {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text(texts.t("home.lead"), color = Tints.secondary())
                            Button(
                                onClick = { openChoice = true },
                                modifier = Modifier.fillMaxWidth().height(50.dp),
                            ) {
                                Icon(Icons.Outlined.Folder, null)
                                Spacer(Modifier.width(8.dp))
                                Text(texts.t("home.open"))
                            }
                            OutlinedButton(
                                onClick = { model.openSample() },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Icon(Icons.Outlined.FindInPage, null)
                                Spacer(Modifier.width(8.dp))
                                Text(texts.t("home.sample"))
                            }
                            // The drop hint appears only when the platform reports that it accepts
                            // drops; otherwise the card ends with the sample button.
                            if (model.platform.acceptsDrop) {
                                Text(
                                    texts.t("home.drop"),
                                    color = Tints.secondary(),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }

                // With an empty recents list neither the header nor any row is emitted, so the
                // screen shows only the opening card.
                if (recents.isNotEmpty()) {
                    item {
                        Text(
                            texts.t("home.recent"),
                            color = Tints.secondary(),
                            style = MaterialTheme.typography.labelLarge,
                            modifier = Modifier.padding(start = 28.dp, top = 12.dp),
                        )
                    }
                    // Keying by id keeps each row's remembered swipe state tied to its own
                    // manuscript. With positional keys, removing one row could hand its dismissed
                    // state to the row that slides into its place.
                    items(recents, key = { it.id }) { item ->
                        RecentRow(model, item)
                    }
                }
            }
        }
    }

    // The dialog is composed after the Scaffold in the same function, so it is shown only while
    // openChoice is true. onPick clears the flag before calling pickManuscript, which closes the
    // dialog whichever choice is made.
    if (openChoice) {
        OpenChoiceDialog(
            model = model,
            onDismiss = { openChoice = false },
            onPick = { folder ->
                openChoice = false
                model.pickManuscript(folder)
            },
        )
    }
}

/**
 * Asks whether to open a folder or individual files; the choice is handed to [onPick]
 * (`true` for a folder).
 */
@Composable
fun OpenChoiceDialog(model: CheckModel, onDismiss: () -> Unit, onPick: (Boolean) -> Unit) {
    val texts = model.texts
    // confirmButton is left empty because the two choice buttons in the body are the only ways to
    // pick. Cancel and an outside tap both go to onDismiss and never reach onPick.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(texts.t("common.cancel")) } },
        title = { Text(texts.t("home.open")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                Text(texts.t("home.lead"))
                // Passes true for the folder choice; the outlined button below passes false for
                // individual files.
                Button(onClick = { onPick(true) }, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Outlined.Folder, null)
                    Spacer(Modifier.width(8.dp))
                    Text(texts.t("android.home.open.folder"))
                }
                OutlinedButton(onClick = { onPick(false) }, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.AutoMirrored.Outlined.InsertDriveFile, null)
                    Spacer(Modifier.width(8.dp))
                    Text(texts.t("android.home.open.files"))
                }
            }
        },
    )
}

/** One recent manuscript; swiping it from end to start removes it from the recents list. */
@Composable
private fun RecentRow(model: CheckModel, item: RecentManuscript) {
    val texts = model.texts
    // The swipe state is remembered per row and is never reset here, so a dismissed row stays in
    // its swiped position until the recents list drops the item.
    val dismissState = rememberSwipeToDismissBoxState()
    // Keyed on currentValue, the effect restarts each time a swipe settles. Only a settled
    // EndToStart value removes the item; a swipe released back to rest does nothing.
    LaunchedEffect(dismissState.currentValue) {
        if (dismissState.currentValue == SwipeToDismissBoxValue.EndToStart) {
            model.removeRecent(item)
        }
    }
    Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 3.dp)) {
        // Start-to-end dismissal is disabled, so EndToStart is the only dismissed value a swipe
        // can reach, and the effect above needs to check just that one.
        SwipeToDismissBox(
            state = dismissState,
            backgroundContent = {
                Box(
                    Modifier.fillMaxSize().background(
                        MaterialTheme.colorScheme.errorContainer,
                        MaterialTheme.shapes.medium,
                    ).padding(end = 20.dp),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    // The delete icon sits at the end edge, with 20dp of end padding, because the
                    // row can only be swiped from end to start and so uncovers that side.
                    Icon(Icons.Outlined.Delete, null, tint = MaterialTheme.colorScheme.onErrorContainer)
                }
            },
            enableDismissFromStartToEnd = false,
        ) {
            Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainer, MaterialTheme.shapes.medium).padding(0.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Tapping the row reopens the manuscript through model.open(item), whatever way it was
            // first opened.
            ListRow(onClick = { model.open(item) }, false) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // This when is used as an expression, so it must cover every OpenedAs value. A
                    // new value would not compile until it gets an icon here.
                    val icon = when (item.openedAs) {
                        RecentManuscript.OpenedAs.SAMPLE -> Icons.Outlined.FindInPage
                        RecentManuscript.OpenedAs.FOLDER -> Icons.Outlined.Folder
                        RecentManuscript.OpenedAs.ZIP -> Icons.Outlined.FolderZip
                        RecentManuscript.OpenedAs.FILES -> Icons.AutoMirrored.Outlined.InsertDriveFile
                    }
                    Icon(icon, null, modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary)
                    // weight(1f) gives the text column the width left after the icon, so a long
                    // name is cut to one line with an ellipsis.
                    Column(Modifier.weight(1f)) {
                        Text(item.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The subtitle joins kind and time, for example "Word · " followed by the
                        // formatted date. When openedAtInstant is null, formatDate returns "", and
                        // the line ends with the separator.
                        Text(
                            formatName(item.kind) + " · " + formatDate(item, model),
                            color = Tints.secondary(),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            }
        }
    }
}

/** Human-readable label for a manuscript kind ("PDF"/"Word"/"LaTeX"/"Markdown"). */
private fun formatName(kind: String): String = when (kind) {
    "word" -> "Word"
    "latex" -> "LaTeX"
    "markdown" -> "Markdown"
    else -> "PDF"
}

/**
 * Formats the opening time with a medium date and a short time, using the locale of model.texts
 * rather than the device locale.
 */
private fun formatDate(item: RecentManuscript, model: CheckModel): String {
    // A recent entry without an instant yields an empty string instead of a placeholder date.
    val instant = item.openedAtInstant ?: return ""
    val formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withLocale(model.texts.locale)
    // The instant is converted to the device's current default zone, so the same entry can show a
    // different wall-clock time after the zone changes.
    return formatter.format(instant.atZone(ZoneId.systemDefault()))
}

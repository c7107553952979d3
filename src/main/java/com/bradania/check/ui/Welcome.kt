/*
 * Builds the first-run welcome screen from a CheckModel. It shows a scrolling body (intro, three
 * points, a tinted note and a privacy block with a usage-sharing switch) above a fixed bottom bar
 * with two actions, and every visible string is looked up by key through model.texts. The sample
 * button calls finishWelcome and then openSample. The open button only raises OpenChoiceDialog,
 * whose pick callback calls finishWelcome and then pickManuscript. Dialog visibility is local
 * remembered state, while the switch reads and writes the model's settings.
 */
package com.bradania.check.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.LibraryBooks
import androidx.compose.material.icons.automirrored.outlined.ManageSearch
import androidx.compose.material.icons.outlined.FindInPage
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradania.check.app.OwnKeyPrivacy
import com.bradania.check.app.Texts

@Composable
fun WelcomeScreen(model: CheckModel) {
    val t = model.texts
    // Read so the screen observes model revisions.
    model.revision
    // Kept across recompositions by remember; while true, OpenChoiceDialog is composed after the
    // main layout, and both dialog callbacks reset it to false.
    var openChoice by remember { mutableStateOf(false) }

    // The outer column splits the height between the weighted scroll area and the bottom bar, so
    // the action buttons stay in place however long the body text is.
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        // weight(1f) gives the scrolling column a bounded height equal to what the bottom bar
        // leaves. Without it, verticalScroll would measure its full content and push the bar off
        // screen.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
        // Uses the same readable(640) modifier as the button column at the bottom, so both columns
        // are laid out under one width rule.
        Column(Modifier.readable(640), verticalArrangement = Arrangement.spacedBy(28.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // A null content description marks the icon as decorative, so accessibility
                // services read only the texts.
                Icon(
                    Icons.Outlined.Verified, null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(44.dp),
                )
                Text(t.t("app.name"), style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
                Text(
                    t.t("welcome.lead"),
                    style = MaterialTheme.typography.titleMedium,
                    color = Tints.secondary(),
                )
            }

            Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
                WelcomePoint(Icons.AutoMirrored.Outlined.ManageSearch,
                    t.t("welcome.point1.title"), t.t("welcome.point1.text"))
                // The second point's title and text keys come from the model as a pair (title
                // first), so the model decides which message appears here, while points 1 and 3
                // use fixed keys.
                val (title, text) = model.welcomePoint2Keys
                WelcomePoint(Icons.Outlined.WarningAmber,
                    t.t(title), t.t(text))
                WelcomePoint(Icons.AutoMirrored.Outlined.LibraryBooks,
                    t.t("welcome.point3.title"), t.t("welcome.point3.text"))
            }

            // The background is drawn before the padding is applied, so the 8% primary tint fills
            // the rounded box and the text sits 14dp inside it.
            Text(
                t.t("welcome.honest"),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.fillMaxWidth()
                    .background(
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.08f),
                        RoundedCornerShape(12.dp),
                    )
                    .padding(14.dp),
            )

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                IconLabel(Icons.Outlined.Lock, t.t("welcome.privacy.title"), bold = true)
                // OwnKeyPrivacy picks the key from model.privacyState, so this sentence follows
                // the privacy state while the heading above stays fixed.
                Text(
                    t.t(OwnKeyPrivacy.manuscriptLineKey(model.privacyState)),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(t.t("welcome.privacy.references"), style = MaterialTheme.typography.bodyMedium)
                Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(t.t("settings.share_usage"), Modifier.weight(1f))
                    // The switch is controlled: checked comes from model.settings, and
                    // onCheckedChange only forwards the new value. The switch moves only after the
                    // model's setting changes and the screen recomposes.
                    Switch(
                        checked = model.settings.shareUsage,
                        onCheckedChange = { model.setShareUsage(it) },
                        modifier = Modifier.semantics(mergeDescendants = false) {
                            // Repeats the row label, because the Text beside the switch is a
                            // separate node that is not merged into it.
                            contentDescription = t.t("settings.share_usage")
                        },
                    )
                }
                FooterText(t.t("settings.share_usage.footer"))
            }
        }
        }

        HorizontalDivider()
        Box(
            Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainer)
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(horizontal = 24.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier.readable(640),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // finishWelcome runs before openSample, so the welcome is marked done before the
                // sample is opened.
                Button(
                    onClick = { model.finishWelcome(); model.openSample() },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                ) {
                    Icon(Icons.Outlined.FindInPage, null)
                    Spacer(Modifier.width(8.dp))
                    Text(t.t("welcome.sample"))
                }
                // Only raises the dialog; nothing is opened until the dialog reports a pick.
                OutlinedButton(
                    onClick = { openChoice = true },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                ) {
                    Icon(Icons.Outlined.Folder, null)
                    Spacer(Modifier.width(8.dp))
                    Text(t.t("welcome.open"))
                }
            }
        }
    }

    if (openChoice) {
        // onDismiss only hides the dialog, so the welcome stays unfinished. onPick hides the
        // dialog, marks the welcome finished and then hands the chosen folder to pickManuscript,
        // in that order.
        OpenChoiceDialog(
            model,
            onDismiss = { openChoice = false },
            onPick = { folder ->
                openChoice = false
                model.finishWelcome()
                model.pickManuscript(folder)
            },
        )
    }
}

/**
 * Lays out one welcome point as an icon beside a bold title and secondary-tinted body text.
 */
@Composable
private fun WelcomePoint(icon: ImageVector, title: String, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        // Row content is top-aligned, and the 2dp top padding nudges the 28dp icon toward the
        // title's first line rather than centering it on multi-line text.
        Icon(
            icon, null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(28.dp).padding(top = 2.dp),
        )
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Text(
                text,
                style = MaterialTheme.typography.bodyMedium,
                color = Tints.secondary(),
            )
        }
    }
}

/*
 * Root Compose UI that picks what fills the window from the model's update decision, welcome flag
 * and navigation stack, then draws open sheets and dialogs on top. A required update replaces
 * everything else, including sheets and dialogs. Otherwise the last entry of model.stack picks the
 * screen, and routes whose session or run is gone fall back to the home screen. SheetPage gives
 * sheets a shared modal frame that changes layout with the available width. Two small helpers
 * remember a text draft and cap content width.
 */
package com.bradania.check.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.check.app.AppUpdatePolicy

/**
 * Width in dp at or above which CheckApp passes wide = true to the manuscript and compare screens,
 * so a 900 dp window counts as wide and an 800 dp one does not.
 */
const val WIDE_DP = 840

@Composable
fun CheckApp(model: CheckModel, dark: Boolean) {
    CheckLocals(model.texts, dark) {
        Box(
            Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.TopStart,
        ) {
            // A required update takes this branch alone, so no sheet, error dialog or update
            // notice can be shown over the update screen.
            if (model.updateDecision.kind == AppUpdatePolicy.Kind.REQUIRED) {
                UpdateRequiredScreen(model)
            } else {
                // While the welcome screen shows, the navigation stack is ignored, but sheets and
                // the error dialog below are still drawn over it.
                if (model.showsWelcome) {
                    WelcomeScreen(model)
                } else {
                    BoxWithConstraints(Modifier.fillMaxSize()) {
                        val wide = maxWidth >= WIDE_DP.dp
                        // The top of the stack is the current route, and an empty stack gives
                        // null, which shows the home screen.
                        val route = model.stack.lastOrNull()
                        when (route) {
                            null -> HomeScreen(model)
                            Route.Manuscript -> {
                                val session = model.session
                                // If the session is cleared while this route is still on the
                                // stack, home is shown, but the stack itself is not popped here.
                                if (session != null) ManuscriptScreen(model, session, wide)
                                else HomeScreen(model)
                            }
                            is Route.Compare -> {
                                // Compare needs a run inside the current session, and the route's
                                // index is passed through unchanged.
                                val run = model.session?.run
                                if (run != null) CompareScreen(model, run, route.index, wide)
                                else HomeScreen(model)
                            }
                        }
                    }
                }
                // Box draws its children in composition order, so sheets later in the list sit
                // above earlier ones, and all of them sit above the screen.
                model.sheets.forEach { sheet -> SheetHost(model, sheet) }
                // Both the dismiss request and the OK button clear openError, which removes the
                // dialog on the next recomposition.
                model.openError?.let { error ->
                    AlertDialog(
                        onDismissRequest = { model.openError = null },
                        confirmButton = {
                            TextButton(onClick = { model.openError = null }) {
                                Text(model.texts.t("common.ok"))
                            }
                        },
                        title = { Text(model.texts.t("open.error.title")) },
                        text = { Text(error) },
                    )
                }
                // The notice is only filtered out while the welcome screen shows, not cleared, so
                // it appears once welcome ends if updateNotice is still set.
                model.updateNotice?.takeIf { !model.showsWelcome }?.let { info ->
                    AlertDialog(
                        onDismissRequest = { model.dismissUpdateNotice() },
                        confirmButton = {
                            TextButton(onClick = {
                                model.openUpdate()
                                model.dismissUpdateNotice()
                            }) { Text(model.texts.t("update.button")) }
                        },
                        dismissButton = {
                            TextButton(onClick = { model.dismissUpdateNotice() }) {
                                // The confirm button calls openUpdate before dismissUpdateNotice,
                                // while the later button only dismisses.
                                Text(model.texts.t("update.later"))
                            }
                        },
                        title = { Text(model.texts.t("update.notice.title")) },
                        text = {
                            Text(model.texts.f("update.notice.text", info.version ?: ""))
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun SheetHost(model: CheckModel, sheet: Sheet) {
    // A PaperSearch sheet draws nothing when the session has no run, but the sheet stays in
    // model.sheets.
    when (sheet) {
        Sheet.Settings -> SettingsSheet(model)
        Sheet.Licenses -> LicensesSheet(model)
        is Sheet.License -> LicenseTextSheet(model, sheet)
        is Sheet.Paywall -> PaywallSheet(model, sheet)
        Sheet.FamilyCode -> FamilyCodeSheet(model)
        Sheet.EmailSignIn -> EmailSignInSheet(model)
        Sheet.OwnKeyConsent -> OwnKeyConsentSheet(model)
        is Sheet.PaperSearch -> model.session?.run?.let { PaperSearchSheet(model, it, sheet) }
    }
}

/** Full-page sheet scaffold: a top bar with close, dismissed by a tap outside the sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SheetPage(
    title: String,
    onClose: () -> Unit,
    closeLabel: String? = LocalTexts.current.t("common.close"),
    back: Boolean = false,
    content: @Composable () -> Unit,
) {
    // The full-size translucent scrim closes the sheet on any tap that reaches it, with indication
    // set to null so no ripple is shown.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.32f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClose,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // This 700 dp threshold is separate from WIDE_DP. When wide, the sheet is capped at 720
        // dp, padded by the safe-drawing insets plus 32 dp vertically, and given rounded corners.
        // When narrow, it fills the screen with square edges.
        val wide = maxWidth >= 700.dp
        // The empty click handler consumes taps on the sheet's own area, because without it those
        // taps would reach the scrim and call onClose.
        Box(
            Modifier
                .then(
                    if (wide) Modifier.widthIn(max = 720.dp).fillMaxWidth()
                        .windowInsetsPadding(WindowInsets.safeDrawing).padding(vertical = 32.dp)
                    else Modifier.fillMaxSize(),
                )
                .clip(if (wide) MaterialTheme.shapes.large else RectangleShape)
                .background(MaterialTheme.colorScheme.background)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) {}, // swallow clicks inside the sheet
        ) {
            // When wide, the outer box already applied the safe-drawing insets, so the top bar and
            // content get zero insets to avoid padding twice. When narrow, the Scaffold applies
            // them itself.
            Scaffold(
                topBar = {
                    TopAppBar(
                        title = {
                            Text(
                                title,
                                style = MaterialTheme.typography.titleMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        },
                        navigationIcon = {
                            IconButton(onClick = onClose) {
                                // The back flag only changes the icon, since both icons call
                                // onClose. A null closeLabel leaves the button without a content
                                // description.
                                Icon(
                                    if (back) Icons.AutoMirrored.Filled.ArrowBack else Icons.Filled.Close,
                                    contentDescription = closeLabel,
                                )
                            }
                        },
                        colors = TopAppBarDefaults.topAppBarColors(
                            containerColor = MaterialTheme.colorScheme.background,
                        ),
                        windowInsets = if (wide) WindowInsets(0) else TopAppBarDefaults.windowInsets,
                    )
                },
                contentWindowInsets = if (wide) WindowInsets(0) else WindowInsets.safeDrawing,
                containerColor = MaterialTheme.colorScheme.background,
            ) { inner ->
                Box(Modifier.padding(inner).fillMaxSize()) { content() }
            }
        }
    }
}

@Composable
fun UpdateRequiredScreen(model: CheckModel) {
    val t = model.texts
    val info = model.updates.cachedInfo
    // The server-provided message for the current language is used when the cached update info has
    // one. Null info or no message falls back to the built-in text below.
    val localized = info?.messageFor(t.language.id)
    Column(
        Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Outlined.SystemUpdate, null, Modifier.padding(8.dp), tint = MaterialTheme.colorScheme.primary)
        Text(
            t.t("update.required.title"),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text(
            localized ?: t.t("update.required.text"),
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = 480.dp),
        )
        Button(onClick = { model.openUpdate() }) { Text(t.t("update.button")) }
        // The quit button appears only when the platform supplies a quit action.
        model.platform.quit?.let { quit ->
            TextButton(onClick = quit) { Text(t.t("desktop.update.quit")) }
        }
    }
}

/**
 * The initial value is read only on first composition, so later changes to the argument do not
 * reset the draft.
 */
@Composable
fun rememberDraft(initial: String = ""): MutableState<String> = remember { mutableStateOf(initial) }

/**
 * widthIn comes before fillMaxWidth so the fill is bounded by the cap: in a 1000 dp parent the
 * content is 680 dp wide, and in a 400 dp parent it is 400 dp.
 */
fun Modifier.readable(maxWidth: Int = 680) = this.widthIn(max = maxWidth.dp).fillMaxWidth()

package com.bradania.check.desktop

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.window.Window

import com.bradania.check.ui.CheckApp
import com.bradania.check.ui.CheckModel
import com.bradania.check.ui.Sheet

import java.awt.Dimension
import java.awt.datatransfer.DataFlavor
import java.io.File

import javax.imageio.ImageIO
import javax.swing.SwingUtilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Desktop entry point: wires the platform and the model together, then opens the main window.
 */
fun main(args: Array<String>) {
    // One scope shared by the platform and the model.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    // Until the application is running, quitting ends the process directly.
    var quit: () -> Unit = { System.exit(0) }

    // The lambda reads quit when it is called, not now, so once the application has started a quit
    // request goes through exitApplication instead of System.exit.
    val platform = DesktopPlatform.forThisPc(args.toList(), scope) { quit() }
    val model = CheckModel(platform, scope)
    // Passed as a lambda, so each call reads the model's current texts rather than a value taken
    // now.
    platform.texts = { model.texts }
    platform.storeSignal = { name, params -> model.telemetry.store(name, params) }
    platform.start() // running before the window draws

    // Runs on the AWT event thread and blocks main until it finishes, so the model has started and
    // any launch sheet is already presented before the window is built.
    SwingUtilities.invokeAndWait {
        model.start()
        openLaunchSheet(model) // the sheet the launch arguments asked for, if any
    }

    application {
        // From here on, quitting closes the Compose application normally instead of ending the
        // process at once.
        quit = ::exitApplication
        val icon = appIcon()
        val windowState = rememberWindowState(width = 1200.dp, height = 820.dp)
        // Esc goes back one step; the event is consumed only when the model actually moved back.
        val escapeGoesBack = remember(model) {
            { event: KeyEvent ->
                event.key == Key.Escape && event.type == KeyEventType.KeyDown && model.back()
            }
        }
        Window(
            onCloseRequest = ::exitApplication,
            state = windowState,
            title = "Bradania Check",
            icon = icon,
            onPreviewKeyEvent = escapeGoesBack,
        ) {
            // Hands the AWT window to the platform once and sets its minimum size.
            LaunchedEffect(Unit) {
                platform.window = window
                window.minimumSize = Dimension(640, 520)
            }
            // Each time the window gains focus, the platform resumes first (its failures are
            // ignored), then the model is told it came to the front.
            val focused = LocalWindowInfo.current.isWindowFocused
            LaunchedEffect(focused) {
                if (focused) {
                    runCatching { platform.resumed() }
                    model.cameToFront()
                }
            }
            DesktopContent(model)
        }
    }
}

/**
 * Opens the sheet named by the launch arguments; unknown or missing names open nothing.
 */
fun openLaunchSheet(model: CheckModel) {
    when (model.launch.sheet) {
        "paywall" -> model.present(Sheet.Paywall("settings"))
        "licences" -> model.present(Sheet.Licenses)
        "settings" -> model.present(Sheet.Settings)
    }
}

@Composable
fun DesktopContent(model: CheckModel, dark: Boolean = isSystemInDarkTheme()) {
    val drop = rememberFileDrop { dropped -> openDropped(model, dropped) }
    Box(
        Modifier.fillMaxSize().dragAndDropTarget({ carriesFiles(it) }, drop),
        contentAlignment = Alignment.TopStart,
    ) { CheckApp(model, dark = dark) }
}

/**
 * A drop opens what the resolver accepts; anything else shows an error instead of being
 * silently ignored.
 */
fun openDropped(model: CheckModel, files: List<File>) {
    val opened = DroppedFiles.toOpen(files)
    // Null means the resolver accepted none of the dropped files.
    if (opened == null) {
        model.openError = model.texts.t("open.error.not_manuscript")
        return
    }
    model.open(opened.paths, opened.folder)
}

/**
 * Drag-and-drop target that hands dropped files to [onDrop]; drops carrying no files are refused.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun rememberFileDrop(onDrop: (List<File>) -> Unit): DragAndDropTarget {
    // The target is remembered across recompositions; the callback it calls stays current.
    val drop by rememberUpdatedState(onDrop)
    // No keys, so one target object lives as long as this composable; it reaches the latest
    // callback through drop.
    return remember {
        object : DragAndDropTarget {
            override fun onDrop(event: DragAndDropEvent): Boolean {
                // Reading the transfer data can throw, or yield something other than a list; both
                // become an empty list and the drop is refused.
                val files = runCatching {
                    event.awtTransferable.getTransferData(DataFlavor.javaFileListFlavor)
                        .let { it as? List<*> }
                        ?.filterIsInstance<File>()
                }.getOrNull().orEmpty()
                // Returning false reports the drop as not accepted.
                if (files.isEmpty()) return false
                drop(files)
                return true
            }
        }
    }
}

/**
 * Any exception while asking about the flavor counts as no files, so the drag is not accepted.
 */
@OptIn(ExperimentalComposeUiApi::class)
private fun carriesFiles(event: DragAndDropEvent): Boolean =
    runCatching {
        event.awtTransferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
    }.getOrDefault(false)

/**
 * Window icon from the bundled resources; null when it cannot be loaded.
 */
private fun appIcon(): Painter? = runCatching {
    // A missing resource fails the !! inside runCatching, so the window opens with no icon rather
    // than failing.
    DesktopPlatform::class.java.classLoader.getResourceAsStream("icons/bradania-check.png")!!
        .use { BitmapPainter(ImageIO.read(it).toComposeImageBitmap()) }
}.getOrNull()

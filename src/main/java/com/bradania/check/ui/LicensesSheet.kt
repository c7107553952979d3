/*
 * Shows the open-source notices in two sheets: a list of bundled components plus the sample-paper
 * credits, and one component's licence text. Tapping a component row presents a Sheet.License
 * carrying that component, which LicenseTextSheet reads back. Its close button, labelled as back,
 * dismisses only that sheet. The component list comes from the platform when it supplies one, and
 * otherwise from the shared Licenses list; both are chosen by whether a model is offered.
 */
package com.bradania.check.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/** The open-source notice: the bundled components, each opening its licence, and the sample papers. */
@Composable
fun LicensesSheet(model: CheckModel) {
    val t = model.texts
    // The platform's own list when it has one, else the shared one.
    val components = model.platform.licenseComponents(model.modelOffered) ?: Licenses.components(model.modelOffered)
    SheetPage(t.t("licenses.title"), onClose = { model.dismiss(Sheet.Licenses) }) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            // Both sections are single items, so all of their rows compose at once inside the lazy
            // column.
            LazyColumn(Modifier.readable(720)) {
                item {
                    Section {
                        components.forEachIndexed { i, component ->
                            ListRow(onClick = { model.present(Sheet.License(component)) }, divider = i < components.lastIndex) {
                                Column {
                                    Text(component.name)
                                    FooterText(component.license)
                                }
                            }
                        }
                    }
                }
                item {
                    Section(header = t.t("licenses.sample_papers")) {
                        // Each sample-paper line is plain text in its own row, with no action.
                        Licenses.SAMPLE_PAPERS.forEachIndexed { i, line ->
                            ListRow(divider = i < Licenses.SAMPLE_PAPERS.lastIndex) {
                                Text(line, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** One component's licence text, with a way to its project page; closing goes back to the list. */
@Composable
fun LicenseTextSheet(model: CheckModel, sheet: Sheet.License) {
    val t = model.texts
    val component = sheet.component
    // Keyed on the resource, so the licence text is read once per component and not on every
    // recomposition.
    val text = remember(component.resource) { Licenses.text(component.resource) }
    SheetPage(component.name, onClose = { model.dismiss(sheet) }, closeLabel = t.t("common.back"), back = true) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            Column(
                Modifier.readable(720).verticalScroll(rememberScrollState()).padding(vertical = 8.dp),
            ) {
                Section {
                    ListRow { Text(component.license) }
                    // The row opens the component's project address through the platform.
                    ListRow(onClick = { model.platform.openUrl(component.url) }, divider = false) {
                        ActionText(component.url)
                    }
                }
                // Selectable so the licence can be copied, and monospace keeps the text's own
                // columns and indents aligned.
                SelectionContainer {
                    Text(
                        text,
                        modifier = Modifier.padding(horizontal = 28.dp, vertical = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }
    }
}

/*
 * Sets up the app's Compose theme and a small set of grouped-list building blocks. CheckLocals
 * sits at the root: it provides the Texts bundle and a layout direction taken from that bundle's
 * language, then calls CheckTheme. CheckTheme picks a light or dark Material 3 scheme and
 * publishes the same dark flag through LocalDarkTheme. Section, ListRow, IconLabel, LabeledValue
 * and FooterText take their colors and type from the enclosing MaterialTheme, so under CheckTheme
 * they follow its scheme. ContentDirectionOf can override the direction locally for a single piece
 * of user text.
 */
package com.bradania.check.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.bradania.check.app.ContentDirection
import com.bradania.check.app.Texts

/**
 * Teal is the primary color of the light scheme and TealLight that of the dark one.
 */
private val Teal = Color(0xFF0F7A7A)
private val TealLight = Color(0xFF63C7C2)

/** Set by [CheckTheme] so content derived from it can follow the theme the app renders with. */
val LocalDarkTheme = staticCompositionLocalOf { false }

/** Set by [CheckLocals]; every screen reads its strings from here. */
val LocalTexts = staticCompositionLocalOf<Texts> { Texts.EN }

/**
 * dark defaults to the system setting, but CheckLocals passes its own value through. Only the
 * listed color roles are overridden; every other role keeps the default that darkColorScheme or
 * lightColorScheme supplies.
 */
@Composable
fun CheckTheme(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // In both schemes background and surface share one value, while the surfaceContainer roles
    // take a different one. Cards that Section fills with surfaceContainer therefore stand apart
    // from the page: containers are lighter grays on a black page in dark mode, and white on a
    // non-white page in light mode.
    val scheme =
        if (dark) darkColorScheme(
            primary = TealLight,
            onPrimary = Color(0xFF00201F),
            secondaryContainer = Color(0xFF14403E),
            onSecondaryContainer = Color(0xFFCDEDEA),
            background = Color.Black,
            surface = Color.Black,
            surfaceContainer = Color(0xFF1C1C1E),
            surfaceContainerHigh = Color(0xFF2C2C2E),
            surfaceContainerLow = Color(0xFF1C1C1E),
        )
        else lightColorScheme(
            primary = Teal,
            onPrimary = Color.White,
            secondaryContainer = Color(0xFFD7EFEC),
            onSecondaryContainer = Color(0xFF0A3D3B),
            background = Color(0xFFF2F2F7),
            surface = Color(0xFFF2F2F7),
            surfaceContainer = Color.White,
            surfaceContainerHigh = Color.White,
            surfaceContainerLow = Color.White,
        )
    // The flag is provided alongside the scheme, so content reads the value the scheme was built
    // from. Calling isSystemInDarkTheme again would disagree whenever a caller forces dark on or
    // off.
    CompositionLocalProvider(LocalDarkTheme provides dark) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

/**
 * Provides `LocalTexts` and the layout direction matching the language of [texts] above the
 * themed content.
 */
@Composable
fun CheckLocals(texts: Texts, dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // Texts and direction are provided outside the theme, so everything CheckTheme renders sees
    // both. These are static locals, so changing texts recomposes the whole subtree rather than
    // only the readers.
    CompositionLocalProvider(
        LocalTexts provides texts,
        LocalLayoutDirection provides
            if (texts.language.rightToLeft) LayoutDirection.Rtl else LayoutDirection.Ltr,
    ) { CheckTheme(dark, content) }
}

/**
 * Grouped list: an optional header above a rounded card holding the rows, and an optional
 * explanatory [footer] below.
 */
@Composable
fun Section(
    modifier: Modifier = Modifier,
    header: String? = null,
    footer: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The 16 dp horizontal padding insets the card from the screen edges. The header and footer
    // add a further 12 dp on each side.
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (header != null) {
            Text(
                text = header,
                modifier = Modifier.padding(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 6.dp),
                color = Tints.secondary(),
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // clip comes before background so the fill is drawn inside the rounded corners. In the
        // reverse order a square rectangle would be painted under the clip.
        Column(
            modifier =
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surfaceContainer),
        ) { content() }
        if (footer != null) {
            Box(
                modifier = Modifier.padding(start = 12.dp, top = 6.dp, end = 12.dp, bottom = 0.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The footer lambda gets secondary color and bodySmall as its defaults, so a plain
                // Text inside it matches FooterText. Explicit arguments on that Text still take
                // precedence.
                CompositionLocalProvider(LocalContentColor provides Tints.secondary()) {
                    ProvideTextStyle(value = MaterialTheme.typography.bodySmall) { footer() }
                }
            }
        }
    }
}

/** Secondary gray footer text for a section's explanatory note. */
@Composable
fun FooterText(text: String) {
    Text(text = text, color = Tints.secondary(), style = MaterialTheme.typography.bodySmall)
}

/** A padded row inside a [Section], optionally followed by a hairline divider. */
@Composable
fun ListRow(onClick: (() -> Unit)? = null, divider: Boolean = true, content: @Composable () -> Unit) {
    Column {
        val base = Modifier.fillMaxWidth()
        // Only rows given an onClick get click semantics and a ripple. clickable comes before
        // padding, so the touch target covers the padded area as well.
        val modifier = if (onClick != null) base.clickable(onClick = onClick) else base
        Box(modifier = modifier.padding(horizontal = 16.dp, vertical = 12.dp)) { content() }
        // The divider starts 16 dp in, matching the content inset, and is drawn at half the alpha
        // of outlineVariant.
        if (divider) {
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
            )
        }
    }
}

/** Icon + label row. */
@Composable
fun IconLabel(
    icon: ImageVector,
    text: String,
    tint: Color = MaterialTheme.colorScheme.primary,
    color: Color = Color.Unspecified,
    bold: Boolean = false,
    small: Boolean = false,
) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The icon is decorative, so the label carries the meaning for accessibility. Top
        // alignment plus 2 dp of padding keeps the icon beside the first line when the label
        // wraps; small shrinks it from 20 to 16 dp.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.padding(top = 2.dp).size(if (small) 16.dp else 20.dp),
            tint = tint,
        )
        // Color.Unspecified and a null fontWeight let the Text fall back to the style and
        // LocalContentColor. bold raises the weight to SemiBold.
        Text(
            text = text,
            color = color,
            fontWeight = if (bold) FontWeight.SemiBold else null,
            style =
                if (small) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium,
        )
    }
}

/** A two-column info row: the label takes the remaining width, the value follows it. */
@Composable
fun LabeledValue(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Row measures the unweighted children first, so the value and spacer keep their width and
        // the label gets the rest. On a 360 dp row with a 60 dp value, the label gets 360 − 12 −
        // 60 = 288 dp and wraps inside it.
        Text(label, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(12.dp))
        Text(value, color = Tints.secondary())
    }
}

/**
 * Renders [content] in the layout direction the user's text implies: a right-to-left script gets an
 * RTL subtree, a left-to-right one LTR, and text with no strong direction inherits from the context
 * unchanged.
 */
@Composable
fun ContentDirectionOf(text: String, content: @Composable () -> Unit) {
    val rtl = ContentDirection.isRightToLeft(text)
    if (rtl == null) {
        content()
    } else {
        // Overriding LocalLayoutDirection mirrors Row order, start/end padding and Alignment.Start
        // for the whole subtree, not only the text.
        CompositionLocalProvider(
            LocalLayoutDirection provides if (rtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
        ) { content() }
    }
}

/*
 * Maps each predicted review bucket to the icon and tint that mark it. The two lookups are
 * exhaustive `when` expressions with no else branch, so a new ClaimBucket value does not compile
 * until both give it a case. Only `tint` needs composition, because one bucket takes its colour
 * from the current Material theme.
 */
package com.bradania.check.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.FindInPage
import androidx.compose.material.icons.outlined.Numbers
import androidx.compose.material.icons.outlined.ThumbDown
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import com.bradania.check.app.ClaimBucket

// One icon + tint per predicted review bucket.
internal object BucketLook {

    fun icon(b: ClaimBucket): ImageVector =
        when (b) {
            ClaimBucket.NO_EVIDENCE -> Icons.Outlined.Cancel
            ClaimBucket.CHECK_NUMBERS -> Icons.Outlined.Numbers
            ClaimBucket.REVIEW -> Icons.Outlined.FindInPage
            ClaimBucket.SUPPORTED -> Icons.Outlined.CheckCircle
            ClaimBucket.UNVERIFIABLE -> Icons.AutoMirrored.Outlined.Article
            ClaimBucket.REJECTED -> Icons.Outlined.ThumbDown
            // This is the only filled icon; every other bucket gets an outlined one.
            ClaimBucket.CONFIRMED -> Icons.Filled.Verified
        }

    /**
     * It must be called from composition because REVIEW reads MaterialTheme.colorScheme; it only
     * reads and emits nothing, hence ReadOnlyComposable.
     */
    @Composable
    @ReadOnlyComposable
    fun tint(b: ClaimBucket): Color =
        when (b) {
            ClaimBucket.NO_EVIDENCE -> Tints.red
            ClaimBucket.CHECK_NUMBERS -> Tints.orange
            ClaimBucket.REVIEW -> MaterialTheme.colorScheme.primary
            ClaimBucket.SUPPORTED -> Tints.green
            ClaimBucket.UNVERIFIABLE -> Tints.secondary()
            ClaimBucket.REJECTED -> Tints.purple
            // SUPPORTED and CONFIRMED share the same green, so only their icons tell them apart.
            ClaimBucket.CONFIRMED -> Tints.green
        }
}

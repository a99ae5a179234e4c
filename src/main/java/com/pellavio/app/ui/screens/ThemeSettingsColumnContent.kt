/*
 * Lays out two theme cards, Material and Glossy Morph, side by side in a padded column. The card
 * that matches appTheme is shown as selected. Tapping a card only reports its theme through
 * onAppThemeChange, so the caller owns the state and must pass the new value back before the
 * selection moves.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.pellavio.app.data.local.AppTheme

/**
 * Declared on ColumnScope, so it can only be called inside a Column's content.
 */
@Composable
fun ColumnScope.ThemeSettingsColumnContent(
    appTheme: AppTheme,
    onAppThemeChange: (AppTheme) -> Unit,
    bubbleColor: Color,
    partnerBubbleColor: Color,
    bubbleColor2: Color,
    partnerBubbleColor2: Color,
) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
        // Both cards use weight(1f), so they split the row width equally after the 12 dp gap.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ThemeCard(
                label = "Material",
                subtitle = "Flach & klar",
                selected = appTheme == AppTheme.MATERIAL,
                onClick = { onAppThemeChange(AppTheme.MATERIAL) },
                modifier = Modifier.weight(1f),
                preview = {
                    ThemeCardPreviewMaterial(bubbleColor, partnerBubbleColor)
                },
            )
            // The glossy preview gets both colors of each bubble pair, while the Material preview
            // uses only the first of each.
            ThemeCard(
                label = "Glossy Morph",
                subtitle = "Transparent & glänzend",
                selected = appTheme == AppTheme.GLOSSY_MORPH,
                onClick = { onAppThemeChange(AppTheme.GLOSSY_MORPH) },
                modifier = Modifier.weight(1f),
                preview = {
                    ThemeCardPreviewGlossy(bubbleColor, bubbleColor2, partnerBubbleColor, partnerBubbleColor2)
                },
            )
        }
    }
}

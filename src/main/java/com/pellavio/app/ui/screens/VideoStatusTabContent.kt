/*
 * Renders the text-overlay controls for a video status from caller-owned state: a text field, a
 * row of color swatches and a row of font chips. Each control reads its current value from the
 * shared state objects passed to the constructor and writes changes back into them, so the caller
 * sees edits and recomposes. The text field writes every edit directly into vTextInput. Selection
 * of color and font is delegated to VideoStatusTabColorPointerHandler and VideoStatusTabFontItem,
 * which receive the same state objects.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.CircleShape
import com.pellavio.app.R

/**
 * Text overlay controls of the video status tab: the overlay text input,
 * a color palette and a font selection row.
 */
internal class VideoStatusTabContent(
    private val vTextInput: MutableState<TextFieldValue>,
    private val textPaletteColors: List<Color>,
    private val vTextColor: MutableState<Color>,
    private val vTextFontIndex: MutableIntState,
) {
    /**
     * Calling the instance like a function emits the whole control column; it must be invoked from
     * a composable context.
     */
    @Composable
    operator fun invoke() {
        // The three labelled groups stack vertically with 10 dp between every child, labels
        // included.
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Text overlay input
            OutlinedTextField(
                value = vTextInput.value,
                onValueChange = { newValue -> vTextInput.value = newValue },
                label = { Text(stringResource(R.string.status_creation_text_label)) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = false,
                maxLines = 3,
            )

            // Color picker label
            Text(
                text = stringResource(R.string.status_creation_color_label),
                style = MaterialTheme.typography.labelMedium,
            )

            // Color palette row
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // One swatch is emitted per palette position, so an empty palette produces an
                // empty row with no error.
                items(
                    count = textPaletteColors.size,
                    contentType = ColorContentType({ null }, textPaletteColors),
                ) { index: Int ->
                    val color = textPaletteColors[index]
                    // Selection is by color equality, not by index, so duplicate palette colors
                    // would all show as selected, and a color not in the palette highlights
                    // nothing.
                    val isSelected = color == vTextColor.value
                    // Each swatch is a 30 dp circle filled with its color; the clip comes before
                    // the background so the fill stays circular.
                    Box(
                        modifier =
                            Modifier
                                .size(30.dp)
                                .clip(CircleShape)
                                .background(color)
                                .then(
                                    if (isSelected) {
                                        // The 3 dp ring uses the theme primary color and the same
                                        // circle shape, drawn over the fill inside the 30 dp
                                        // bounds.
                                        Modifier.border(
                                            3.dp,
                                            MaterialTheme.colorScheme.primary,
                                            CircleShape,
                                        )
                                    } else {
                                        // An empty Modifier keeps the chain intact while adding no
                                        // border for unselected swatches.
                                        Modifier
                                    },
                                ).pointerInput(
                                    Unit,
                                    remember(color) {
                                        // The handler gets both this swatch's color and the shared
                                        // color state; remember keyed on color reuses the same
                                        // instance across recompositions while the color stays the
                                        // same.
                                        VideoStatusTabColorPointerHandler(color, vTextColor)
                                    },
                                ),
                    )
                }
            }

            // Font selection label
            Text(
                text = stringResource(R.string.status_creation_font_label),
                style = MaterialTheme.typography.labelMedium,
            )

            // Font preview chips
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Chip count follows FONT_NAMES, and each index is handed to an item bound to the
                // shared font index state.
                items(FONT_NAMES.size) { index: Int ->
                    with(VideoStatusTabFontItem(vTextFontIndex)) { invoke(index) }
                }
            }
        }
    }
}

/*
 * Builds the text tab of an image status editor: a text field, a row of colour swatches and a row
 * of font choices. Each control writes straight into the state holders passed to the constructor.
 * The caller that owns those states therefore sees every edit and recomposes.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.pellavio.app.R

/**
 * The caller owns all four states; this class holds no state of its own and only reads and writes
 * the ones it is given.
 */
internal class ImageStatusTabContent(
    private val overlayTextInput: MutableState<TextFieldValue>,
    private val textPaletteColors: List<Color>,
    private val overlayTextColor: MutableState<Color>,
    private val overlayTextFontIndex: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each keystroke replaces the whole TextFieldValue, keeping the selection the field
            // reports; maxLines limits the visible height, not how much text can be entered.
            OutlinedTextField(
                value = overlayTextInput.value,
                onValueChange = { overlayTextInput.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.status_creation_text_label)) },
                maxLines = 3
            )
            Text(stringResource(R.string.status_creation_color_label), style = MaterialTheme.typography.labelMedium)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A swatch gets the outline when its colour equals the current one, so a colour
                // listed twice in the palette would show both copies as selected; an empty palette
                // leaves the row blank.
                items(textPaletteColors) { c ->
                    Box(
                        Modifier.size(30.dp).clip(CircleShape).background(c)
                            .then(
                                if (c == overlayTextColor.value)
                                    Modifier.border(3.dp, MaterialTheme.colorScheme.primary, CircleShape) else Modifier
                            )
                            // Tapping a swatch selects it as the overlay text colour
                            .pointerInput(Unit) { detectTapGestures(onTap = { overlayTextColor.value = c }) }
                    )
                }
            }
            Text(stringResource(R.string.status_creation_font_label), style = MaterialTheme.typography.labelMedium)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One item is built per FONT_NAMES entry, and each gets its index i;
                // overlayTextFontIndex is passed through for the item to use.
                items(count = FONT_NAMES.size) { i ->
                    ImageStatusTabFontItem(
                        i = i,
                        overlayTextFontIndex = overlayTextFontIndex
                    )
                }
            }
        }
    }
}

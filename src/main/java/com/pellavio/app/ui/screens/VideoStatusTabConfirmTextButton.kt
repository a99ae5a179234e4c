/*
 * Renders the text dialog's confirm button, which turns the dialog's current state into a new text
 * overlay. On click it reads the typed text, the pending position, the color and the font index,
 * and appends an overlay with a fixed 28f font size. It then selects that overlay, resets the
 * active tool and closes the dialog.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue

internal class VideoStatusTabConfirmTextButton(private val textInput: MutableState<TextFieldValue>, private val textOverlays: MutableState<List<StickerTextOverlay>>, private val pendingOffset: MutableState<Offset>, private val textColor: MutableState<Color>, private val textFontIndex: MutableIntState, private val selectedOverlayId: MutableState<String?>, private val activeTool: MutableState<StickerEditorTool>, private val showTextDialog: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        val onClick: () -> Unit = remember {
            {
                // Adds the typed text as a new overlay and selects it; blank input only closes the dialog
                if (textInput.value.text.isNotBlank()) {
                    // Assigns a new list instead of mutating the old one, so the state holds a
                    // different value and readers of textOverlays recompose.
                    textOverlays.value = textOverlays.value + StickerTextOverlay(text = textInput.value.text, offset = pendingOffset.value, color = textColor.value, fontSize = 28f, fontIndex = textFontIndex.intValue)
                    // Reads the list back right after the assignment, so last() is the overlay
                    // just appended; its id comes from the constructor's default, since none is
                    // passed here.
                    selectedOverlayId.value = textOverlays.value.last().id
                    activeTool.value = StickerEditorTool.NONE
                }
                showTextDialog.value = false
            }
        }
        TextButton(onClick = onClick) {
            Text("Hinzufügen")
        }
    }
}

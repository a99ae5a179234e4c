/*
 * Confirm action for the text overlay dialog. It appends a text sticker built from the dialog's
 * input, colour, font index and pending position, selects the new sticker and closes the dialog.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Text overlay dialog's confirm button.
 */
@Composable
internal fun overlayTextButton(
    overlayTextInput: MutableState<TextFieldValue>,
    textOverlays: MutableState<List<StickerTextOverlay>>,
    pendingOverlayOffset: MutableState<Offset>,
    overlayTextColor: MutableState<Color>,
    overlayTextFontIndex: MutableIntState,
    selectedOverlayId: MutableState<String?>,
    overlayActiveTool: MutableState<StickerEditorTool>,
    showOverlayTextDialog: MutableState<Boolean>
) {
    // Blank or whitespace-only input adds nothing, but the dialog still closes.
    TextButton(onClick = {
        if (overlayTextInput.value.text.isNotBlank()) {
            // A new list is assigned rather than mutated so state readers see the change. The font
            // size is fixed at 28f.
            textOverlays.value = textOverlays.value + StickerTextOverlay(
                text = overlayTextInput.value.text,
                offset = pendingOverlayOffset.value,
                color = overlayTextColor.value,
                fontSize = 28f,
                fontIndex = overlayTextFontIndex.intValue
            )
            // last() is the overlay appended just above, because the list was reassigned in the
            // previous statement.
            selectedOverlayId.value = textOverlays.value.last().id
            overlayActiveTool.value = StickerEditorTool.NONE
        }
        showOverlayTextDialog.value = false
    }) { Text("Hinzufügen", fontWeight = FontWeight.Bold) }
}

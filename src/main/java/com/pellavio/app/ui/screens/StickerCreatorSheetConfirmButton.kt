/*
 * Renders the text dialog's confirm button, which turns the typed text into a new text overlay
 * using the dialog's current color and font, selects that overlay and closes the dialog. Every
 * piece of state arrives as a holder owned by the caller, so the changes made here show up
 * wherever those holders are read.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue

@Composable
internal fun StickerCreatorSheetConfirmButton(
    textInput: androidx.compose.runtime.MutableState<TextFieldValue>,
    textOverlays: androidx.compose.runtime.MutableState<List<StickerTextOverlay>>,
    textDialogColor: androidx.compose.runtime.MutableState<Color>,
    textDialogFontIndex: androidx.compose.runtime.MutableIntState,
    selectedOverlayId: androidx.compose.runtime.MutableState<String?>,
    activeTool: androidx.compose.runtime.MutableState<StickerEditorTool>,
    showTextDialog: androidx.compose.runtime.MutableState<Boolean>,
) {
    // With no keys, remember keeps one lambda across recompositions; it captures the holder
    // objects and reads their values only at click time, so it sees the latest text, color and
    // font index.
    val onConfirm = remember {
        {
            // Blank input just closes the dialog without adding an overlay
            if (textInput.value.text.isNotBlank()) {
                val newOverlay =
                    StickerTextOverlay(
                        text = textInput.value.text,
                        offset = pendingTextOffset,
                        color = textDialogColor.value,
                        fontSize = 28f,
                        fontIndex = textDialogFontIndex.intValue,
                    )
                // Assigning a new list instead of mutating the old one is what lets the state
                // holder see the change; the overlay is appended, so the list keeps insertion
                // order.
                textOverlays.value = textOverlays.value + newOverlay
                // The new overlay was appended last, so last() returns it and it becomes the
                // selected overlay.
                selectedOverlayId.value = textOverlays.value.last().id
                activeTool.value = StickerEditorTool.NONE
            }
            // This runs for blank and non-blank input alike, so confirming always hides the
            // dialog.
            showTextDialog.value = false
        }
    }
    TextButton(onClick = onConfirm) { Text("Lisää") }
}

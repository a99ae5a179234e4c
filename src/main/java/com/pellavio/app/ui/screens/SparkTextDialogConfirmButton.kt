/*
 * Turns the dialog's typed text into a new text overlay built from the pending position, current
 * color and font index. It then selects that overlay, resets the active tool and closes the
 * dialog. Every value it reads or writes is a shared state owned by the caller, and all of them
 * are touched only when the button is clicked.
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

// Confirm button of the text dialog: adds a non-blank text as a new overlay, selects it and closes the dialog
internal class SparkTextDialogConfirmButton(
    private val spTextInputDelegate: MutableState<TextFieldValue>,
    private val spTextOverlaysDelegate: MutableState<List<StickerTextOverlay>>,
    private val spPendingOffsetDelegate: MutableState<Offset>,
    private val spTextColorDelegate: MutableState<Color>,
    private val spTextFontIndexDelegate: MutableIntState,
    private val spSelectedIdDelegate: MutableState<String?>,
    private val spActiveToolDelegate: MutableState<StickerEditorTool>,
    private val spShowTextDialogDelegate: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        val onClick: () -> Unit = remember {
            {
                // Blank or whitespace-only input adds nothing and leaves selection and tool
                // unchanged, but the dialog still closes below.
                if (spTextInputDelegate.value.text.isNotBlank()) {
                    // A new list is assigned rather than mutated, so the state holder sees a
                    // changed value; every new overlay starts at font size 28.
                    spTextOverlaysDelegate.value = spTextOverlaysDelegate.value + StickerTextOverlay(
                        text = spTextInputDelegate.value.text,
                        offset = spPendingOffsetDelegate.value,
                        color = spTextColorDelegate.value,
                        fontSize = 28.0f,
                        fontIndex = spTextFontIndexDelegate.intValue
                    )
                    // Reads the just-appended overlay back from the updated list to select it by
                    // id, so this must run after the assignment above.
                    spSelectedIdDelegate.value = spTextOverlaysDelegate.value.last().id
                    spActiveToolDelegate.value = StickerEditorTool.NONE
                }
                // Runs whether or not text was added.
                spShowTextDialogDelegate.value = false
            }
        }
        TextButton(onClick = onClick) {
            Text("Hinzufügen")
        }
    }
}

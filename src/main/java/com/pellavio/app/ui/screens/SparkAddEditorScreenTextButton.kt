/*
 * Renders a text button labelled with the apply string. Its click only sets spShowEmojiPicker to
 * false, and the caller hides the picker once it reads that state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

/** Button that closes the emoji picker. */
internal class SparkAddEditorScreenTextButton(
    private val spShowEmojiPicker: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        // The remembered lambda keeps the same onClick instance across recompositions.
        TextButton(onClick = remember { { spShowEmojiPicker.value = false } },) {
            Text(
                stringResource(R.string.spark_add_sticker_apply),
            )
        }
    }
}

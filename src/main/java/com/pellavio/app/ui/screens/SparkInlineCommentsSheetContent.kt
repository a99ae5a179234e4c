/*
 * Shows the GIF picker inside the comment sheet and posts a chosen GIF as a spark comment,
 * together with any typed text. The picker flag, sending flag and draft fields are shared
 * MutableState objects, so a change made here is seen wherever the same objects are read. Picking
 * a GIF closes the picker before anything is sent.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.network.CreatorContentResponse
import com.pellavio.app.ui.MainViewModel

internal class SparkInlineCommentsSheetContent(
    private val viewModel: MainViewModel,
    private val spark: CreatorContentResponse,
    private val showGifPicker: MutableState<Boolean>,
    private val isSending: MutableState<Boolean>,
    private val commentText: MutableState<String>,
    private val selectedImageUri: MutableState<Uri?>,
    private val replyToUser: MutableState<String?>
) {
    @Composable
    operator fun invoke(sheetColumn: ColumnScope) {
                // Remembered per viewModel and spark. The lambda reads each .value when it is
                // called, so it still sees the latest draft text even though it is not rebuilt
                // when that text changes.
                val onGifSelected: (String) -> Unit = remember(viewModel, spark) {
                    { gifUrl: String ->
                        showGifPicker.value = false
                        // This guard drops picks made while a post is still in flight, which stops
                        // duplicate comments.
                        if (!isSending.value) {
                            isSending.value = true
                            // Whitespace-only text trims to an empty string. The callback resets
                            // isSending whether or not the post succeeded.
                            viewModel.postSparkComment(spark.id, commentText.value.trim(), gifUrl = gifUrl) { success ->
                                isSending.value = false
                                // Text, image and reply target are cleared only on success, so a
                                // failed post keeps them for another try.
                                if (success) {
                                    commentText.value = ""
                                    selectedImageUri.value = null
                                    replyToUser.value = null
                                }
                            }
                        }
                    }
                }
                // The picker fills the width at a fixed 420dp height.
                GiphyPickerSheet(viewModel, onGifSelected, Modifier.fillMaxWidth().height(420.dp))
            
    }
}

/*
 * Provides the label for the apply-crop button. It reads the shared isApplyingCrop flag during
 * composition, so the label recomposes to a spinner while cropImage runs and back to text once
 * that flag is cleared.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pellavio.app.R

/**
 * Renders the "Apply crop" button label, showing a [CircularProgressIndicator]
 * while a crop operation is in progress.
 */
internal class ImageEditorApplyCropLabel(
    private val isApplyingCrop: MutableState<Boolean>,
) {
    /**
     * The RowScope receiver limits calls to row content, such as a button's content lambda.
     */
    @Composable
    fun RowScope.invoke() {
        if (isApplyingCrop.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp
            )
        } else {
            Text(stringResource(R.string.image_editor_crop_apply))
        }
    }
}

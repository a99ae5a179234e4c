/*
 * Keeps the viewer's save icon in a @JvmField var of one object, so one lambda is shared; its
 * accessibility label is doc_viewer_save_cd, resolved in composition.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

internal object ComposableSingletonsDocumentViewerScreenKt2 {
    // Save icon of the document viewer.
    @JvmField
    var lambda2: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Save,
            contentDescription = stringResource(R.string.doc_viewer_save_cd)
        )
    }
}

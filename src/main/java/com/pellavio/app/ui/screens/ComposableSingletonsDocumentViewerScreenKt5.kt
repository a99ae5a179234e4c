/*
 * Keeps the viewer's download icon in a @JvmField var of one object, so one lambda is shared; its
 * accessibility label is doc_viewer_download_cd, resolved during composition.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

internal object ComposableSingletonsDocumentViewerScreenKt5 {
    // Download icon of the document viewer.
    @JvmField
    var lambda5: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Download,
            contentDescription = stringResource(R.string.doc_viewer_download_cd)
        )
    }
}

/*
 * Keeps the viewer's cancel icon, the Close vector, in a @JvmField var of one object, so one
 * lambda is shared; its label doc_viewer_cancel_cd follows the locale.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

internal object ComposableSingletonsDocumentViewerScreenKt3 {
    // Cancel icon of the document viewer.
    @JvmField
    var lambda3: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.doc_viewer_cancel_cd)
        )
    }
}

/*
 * Keeps the viewer's edit icon in a @JvmField var of one object, so one lambda is shared; its
 * label doc_viewer_edit_cd is resolved during composition.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

internal object ComposableSingletonsDocumentViewerScreenKt4 {
    // Edit icon of the document viewer.
    @JvmField
    var lambda4: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = stringResource(R.string.doc_viewer_edit_cd)
        )
    }
}

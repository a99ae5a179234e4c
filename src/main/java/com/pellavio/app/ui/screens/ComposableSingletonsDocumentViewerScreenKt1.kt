/*
 * Keeps the viewer's back icon in a @JvmField var of one object, so a single lambda is shared and
 * read as a plain field; the AutoMirrored arrow flips in right-to-left layouts.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

internal object ComposableSingletonsDocumentViewerScreenKt1 {
    // Back navigation icon of the document viewer.
    @JvmField
    var lambda1: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.doc_viewer_back_cd)
        )
    }
}

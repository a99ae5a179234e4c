/*
 * Shows one PDF page bitmap in a full-width card with rounded corners and slight elevation,
 * followed by a small, faded caption giving its page number. The caption takes a zero-based index
 * and the total page count.
 */
package com.pellavio.app.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.R

/**
 * PDF page card with a "page N of M" label below it.
 */
@Composable
internal fun PdfPageItem(index: Int, bitmap: Bitmap, totalPages: Int) {
    // The column puts the caption under the card, and the caption is centred across the column's
    // width.
    Column {
        val shape = RoundedCornerShape(4.dp)
        Card(
            modifier  = Modifier.fillMaxWidth(),
            shape     = shape,
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        ) {
            // The bitmap and its index are passed on to PdfPageCardContent unchanged.
            PdfPageCardContent(bitmap, index)
        }
        // The index starts at zero, so index 0 with totalPages 12 fills the string resource with 1
        // and 12.
        Text(
            text = stringResource(R.string.doc_viewer_page_of, index + 1, totalPages),
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(top = 2.dp),
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
        )
    }
}

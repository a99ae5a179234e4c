/*
 * Shows one document entry of a media list as a full-width rounded row with a file icon and a file
 * name taken from the URL. The outer 12/4 dp padding lies outside the clickable area, and the
 * inner 10 dp padding lies inside it, so the tap target is the whole coloured row.
 */
package com.pellavio.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.ui.MainViewModel

/** A document of a media list: file icon and the file's name (the last part of [url]); a tap calls [onClick]. */
@Composable
fun MediaDocumentCard(url: String, viewModel: MainViewModel, onClick: () -> Unit) {
    // The query is cut off first, then the text after the last '/' is taken and percent-decoded.
    // For example, '.../files/Plan%20A.pdf?sig=1' gives 'Plan A.pdf', and a '/' inside the query
    // does not matter. A URL ending in '/' leaves a blank name, which falls back to "Dokument".
    val name = android.net.Uri.decode(viewModel.toAbsoluteUrl(url).substringBefore('?').substringAfterLast('/')).ifBlank { "Dokument" }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant).clickable(onClick = onClick).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.AutoMirrored.Filled.InsertDriveFile, null, Modifier.size(32.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(10.dp))
        // Long names wrap to a second line and are then cut with an ellipsis.
        Text(name, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/*
 * Renders one entry of an admin log list as a small monospace Text, picking the line by its index,
 * for use as a lazy list row.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One line of the admin log viewer, shown in a monospace font. */
internal class AdminLogItem(
    private val adminLogs: List<String>
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must lie in 0 until adminLogs.size. List indexing throws
        // IndexOutOfBoundsException otherwise, for example index 5 on a five-entry list.
        Text(
            text = adminLogs[index],
            modifier = Modifier.padding(vertical = 1.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}

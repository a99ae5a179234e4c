/*
 * Draws one block of a lazy list: a faint divider, then a column holding an "Audius" label row and
 * a single-line search field. The field gets its text from the searchQuery state and passes each
 * edit to musicViewModel.updateQuery. Reading searchQuery.value during composition makes the block
 * recompose whenever that state changes. One accent colour ties the label icon to the field's
 * cursor and focused border.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.ui.viewmodel.MusicSearchViewModel

/**
 * Holds the view model and the query state so that one instance can be called as the content of a
 * list item.
 */
internal class MusicPickerItem(
    private val musicViewModel: MusicSearchViewModel,
    private val searchQuery: State<String>
) {
    /**
     * Because invoke is an operator, callers can use the instance like a composable function and
     * pass it the LazyItemScope.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // A 7% white divider with 4dp of vertical padding sets this block apart from the items
        // above it.
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp),
            color = Color.White.copy(alpha = 0.07f)
        )
        // ── Audius source indicator + search field ────────────────
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Centring the row vertically lines up the 14dp icon with the 12sp label.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.PlayArrow,
                    null,
                    modifier = Modifier.size(14.dp),
                    tint = Color(0xFF7B68EE)
                )
                Spacer(Modifier.width(5.dp))
                Text(
                    "Audius",
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // Leaves a 6dp gap between the label row and the search field.
            Spacer(Modifier.height(6.dp))
            // The shown text is searchQuery.value, and onValueChange only forwards to updateQuery,
            // so typed text appears only once that call produces a new searchQuery value.
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = { musicViewModel.updateQuery(it) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Search on Audius…", color = Color.Gray, fontSize = 12.sp) },
                leadingIcon = {
                    Icon(
                        Icons.Default.Search,
                        null,
                        tint = Color.Gray,
                        modifier = Modifier.size(16.dp)
                    )
                },
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    cursorColor = Color(0xFF7B68EE),
                    focusedBorderColor = Color(0xFF7B68EE),
                    unfocusedBorderColor = Color.White.copy(alpha = 0.2f),
                )
            )
        }
    }
}

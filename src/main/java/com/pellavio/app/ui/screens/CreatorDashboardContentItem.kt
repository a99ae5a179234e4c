/*
 * Supplies the item content for a lazy list of creator content. Each index becomes a ContentCard
 * whose edit and delete actions are built from the item at that index.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.pellavio.app.data.network.CreatorContentResponse

internal class CreatorDashboardContentItem(
    private val items: List<CreatorContentResponse>,
    private val navController: NavController?,
    private val deleteTargetContent: MutableState<CreatorContentResponse?>
) {
    /**
     * Delete only writes the item into deleteTargetContent and leaves any confirmation to whoever
     * reads that state. With a null navController, edit does nothing.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val item = items[index]
        val onEdit: () -> Unit = remember(navController, item) {
            { navController?.navigate("content_editor/" + item.id) }
        }
        val onDelete: () -> Unit = remember(item) {
            { deleteTargetContent.value = item }
        }
        ContentCard(item, onEdit, onDelete)
    }
}

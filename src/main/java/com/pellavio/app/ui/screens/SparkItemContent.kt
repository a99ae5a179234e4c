/*
 * Renders the item at a lazy list index as a SparkCard with edit and delete actions.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.pellavio.app.data.network.CreatorContentResponse

internal class SparkItemContent(
    private val items: List<CreatorContentResponse>,
    private val navController: NavController?,
    private val deleteTargetContent: MutableState<CreatorContentResponse?>
) {
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val spark = items[index]
        val onEdit: () -> Unit = remember(navController, spark) {
            { navController?.navigate("content_editor/" + spark.id) }
        }
        val onDelete: () -> Unit = remember(spark) {
            { deleteTargetContent.value = spark }
        }
        SparkCard(spark, onEdit, onDelete)
    }
}

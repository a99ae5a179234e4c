/*
 * Renders the body of an expanded honeycomb cell for the category id in expandedSubId by looking
 * that id up in two maps supplied by the caller. A missing map entry is read as not yet loaded, so
 * which body is shown depends only on which lookups return a list. Taps are not handled here; they
 * go straight to the onSelectLeaf and onSubscribeCategory callbacks.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.network.VipCategoryResponse
import com.pellavio.app.data.network.VipThreadResponse

/**
 * Ausgeklappter Unterbereich unter einer Wabe: eine Ladeanzeige, solange weder Unterkategorien
 * noch Threads vorliegen, sonst die Honigwaben-Liste der nächsten Ebene oder der Thread-Button,
 * wenn die Kategorie nur Threads enthält.
 */
class HoneycombDiskussionenListExpandedContent(
    private val childrenByParent: Map<String, List<VipCategoryResponse>>,
    private val expandedSubId: String?,
    private val threadsByCategory: Map<String, List<VipThreadResponse>>,
    private val subscribedCategoryIds: Set<String>,
    private val onSelectLeaf: (String) -> Unit,
    private val onSubscribeCategory: (VipCategoryResponse) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // A null expandedSubId matches no key in either map, so both lookups give null and the
        // loading indicator is shown.
        val subChildren = childrenByParent[expandedSubId]
        val threadsHere = threadsByCategory[expandedSubId]
        Column {
            Spacer(Modifier.height(10.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.secondary.copy(alpha = 0.3f))
            Spacer(Modifier.height(8.dp))
            // Branch order matters: when both maps hold an entry, subcategories win and the
            // threads are not shown, and an empty but present subcategory list still takes the
            // second branch rather than the spinner.
            when {
                subChildren == null && threadsHere == null -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(90.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    }
                }
                subChildren != null -> {
                    // Unterkategorien nach Anzahl der Kinder, sonst nach Anzahl der Threads absteigend
                    val childCells = subChildren.sortedByDescending { if (it.childrenCount > 0) it.childrenCount else it.threadCount }
                    HoneycombLayout(
                        modifier = Modifier.fillMaxWidth(),
                        spacing = 44.dp,
                    ) {
                        HoneycombCategoryList(
                            categories = childCells,
                            subscribedCategoryIds = subscribedCategoryIds,
                            onSelect = onSelectLeaf,
                            onSubscribe = onSubscribeCategory,
                        )
                    }
                }
                threadsHere != null -> {
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The !! cannot fail, since reaching this branch means the lookup by
                        // expandedSubId found an entry; remember keyed on both values rebuilds the
                        // lambda only when the callback or the id changes.
                        TextButton(onClick = remember(onSelectLeaf, expandedSubId) { { onSelectLeaf(expandedSubId!!) } }) {
                            HoneycombThreadButtonLabel(threads = threadsHere)
                        }
                    }
                }
            }
        }
    }
}

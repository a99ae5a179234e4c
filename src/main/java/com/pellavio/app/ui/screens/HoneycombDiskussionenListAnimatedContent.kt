/*
 * Renders the open first-level stage of the honeycomb forum. It shows a spinner while the open
 * root's children are absent from childrenByParent, and otherwise lays those children out sorted
 * as hex tiles. Below them comes an animated lower stage for the open sub-category. expandedRootId
 * picks the first-level list, while expandedSubId goes to the tile content and also decides
 * whether the lower stage is visible. User actions leave only through onToggleSub, onSelectLeaf
 * and onSubscribeCategory.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pellavio.app.data.network.VipCategoryResponse
import com.pellavio.app.data.network.VipThreadResponse

/**
 * Every field is a constructor val, so changed expansion, subscription or loaded data show up only
 * when a new instance is built with new values.
 */
internal class HoneycombDiskussionenListAnimatedContent(
    private val childrenByParent: Map<String, List<VipCategoryResponse>>,
    private val expandedRootId: String?,
    private val expandedSubId: String?,
    private val subscribedCategoryIds: Set<String>,
    private val onToggleSub: (String) -> Unit,
    private val onSubscribeCategory: (VipCategoryResponse) -> Unit,
    private val threadsByCategory: Map<String, List<VipThreadResponse>>,
    private val onSelectLeaf: (String) -> Unit,
) {
    /**
     * Inhalt der aufgeklappten Ebene-1-Stage im Honeycomb-Forum,
     * mit einer darunter einblendbaren Ebene-2-Stage.
     */
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Ebene-1 Items des geöffneten Root-Knotens; null => Loading
        val items = childrenByParent[expandedRootId]
        
        Column {
            // The spacing around the top divider (10, divider, 8 dp) mirrors the bottom one (8,
            // divider, 10 dp), so the stage is framed evenly.
            Spacer(Modifier.height(10.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.primary.copy(alpha = 0.35f))
            Spacer(Modifier.height(8.dp))
            
            // ──────────────────────────────────────────────────────────
            // Inhalt der Ebene-1 Stage
            // ──────────────────────────────────────────────────────────
            if (items == null) {
                // Loading (nur wenn Daten fehlen)
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(110.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // An empty list still takes the else branch and draws no tiles. Only a missing
                    // key, including a null expandedRootId, shows this 110 dp spinner box.
                    CircularProgressIndicator(Modifier.size(28.dp))
                }
            } else {
                // Honeycomb-Layout für Ebene-1 Items
                val sorted = items.sortedWith(HoneycombDescendingComparator())
                // Tiles follow the order from HoneycombDescendingComparator rather than the order
                // of the source list, with the hex height fixed at 53 dp.
                HoneycombLayout(
                    modifier = Modifier.fillMaxWidth(),
                    hexHeight = 53.dp,
                ) {
                    // The same expandedSubId that controls the lower stage's visibility is handed
                    // to the tile content, and onToggleSub is how a tile changes it.
                    HoneycombLayoutContent(
                        sorted = sorted,
                        expandedSubId = expandedSubId,
                        subscribedCategoryIds = subscribedCategoryIds,
                        onToggleSub = onToggleSub,
                        onSubscribeCategory = onSubscribeCategory,
                    )
                }
            }
            
            // ──────────────────────────────────────────────────────────
            // Untere Stage
            // ──────────────────────────────────────────────────────────
            AnimatedVisibility(
                visible = expandedSubId != null,
                enter = expandVertically() + fadeIn() + scaleIn(
                    initialScale = 0.65f
                ),
                exit = shrinkVertically() + fadeOut() + scaleOut(
                    targetScale = 0.65f
                )
            ) {
                // Enter and exit share the 0.65 scale, so the stage grows from and shrinks back to
                // 65 percent while expanding or fading. During the exit animation
                // AnimatedVisibility keeps composing this content after expandedSubId has already
                // become null, so HoneycombSubContent receives null then.
                HoneycombSubContent(
                    childrenByParent = childrenByParent,
                    expandedSubId = expandedSubId,
                    threadsByCategory = threadsByCategory,
                    subscribedCategoryIds = subscribedCategoryIds,
                    onSelectLeaf = onSelectLeaf,
                    onSubscribeCategory = onSubscribeCategory,
                )
            }
            
            Spacer(Modifier.height(8.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.primary.copy(alpha = 0.35f))
            Spacer(Modifier.height(10.dp))
        }
    }
}

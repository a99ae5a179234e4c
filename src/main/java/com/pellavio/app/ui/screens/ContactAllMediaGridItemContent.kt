package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

import com.pellavio.app.ui.MainViewModel

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function4

// Grid cell of the all-media dialog: a square media tile that opens the entry on click.
class ContactAllMediaGridItemContent(private val items: List<GalleryEntry>, private val viewModel: MainViewModel, private val onOpenMedia: (List<GalleryEntry>, Int) -> Unit) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // The change mask uses the same two-bit encoding per parameter as the list row.
        var dirty = changed
        sourceInformation(composer, "C542@23993L22:LazyGridDsl.kt#7791vq")
        if (dirty and 0b0110 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        if (dirty and 0b00110000 == 0) {
            dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // The body runs unless both scope and index are reported unchanged. Bit 0 always forces
        // it.
        if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 0b0001)) {
            if (isTraceInProgress()) {
                traceEventStart(699646206, dirty, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:542)")
            }
            // Throws if index is outside items, so the grid's item count must equal items.size.
            val entry = items[index]
            composer.startReplaceGroup(402350175)
            sourceInformation(composer, "C*662@28088L41,658@27841L322:ContactProfileScreen.kt#2zwz1o")
            composer.startReplaceGroup(-1926675989)
            sourceInformation(composer, "CC(remember):ContactProfileScreen.kt#9igjgp")
            // The click handler is recreated only when onOpenMedia or entry changes, so an
            // unchanged tile keeps the same handler.
            val invalid = composer.changed(onOpenMedia) or
                    composer.changed(entry)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = OpenMediaClick(onOpenMedia, entry)
                composer.updateRememberedValue(remembered)
            }
            val onClick = remembered as Function0<Unit>
            composer.endReplaceGroup()
            // aspectRatio(1f) makes each tile square at the cell width. 0x180 reports that
            // modifier as static between calls.
            ContactMediaTile(
                entry,
                viewModel,
                Modifier.aspectRatio(1f),
                onClick,
                composer,
                0x180,
                0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // The tile is left exactly as last composed.
            composer.skipToGroupEnd()
        }
    }
}

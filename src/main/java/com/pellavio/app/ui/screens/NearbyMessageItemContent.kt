package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.pellavio.app.data.network.NearbyMatch

class NearbyMessageItemContent(
    private val itemsList: List<NearbyMatch>,
    private val onOpenChat: (NearbyMatch) -> Unit,
    private val onOpenProfile: (NearbyMatch) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Ask the composer only when the caller's flags leave this argument's change state unset,
        // so the skip check below has a definite answer.
        if (dirty and 6 == 0) {
            dirty =
                dirty or if (composer.changed(scope)) 4 else 2
        }
        if (dirty and 48 == 0) {
            dirty =
                dirty or if (composer.changed(index)) 32 else 16
        }
        // When neither scope nor index changed and nothing forces recomposition, the item is
        // skipped.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // Index comes from the lazy list and must be within itemsList.
            val match = this.itemsList[index]
            composer.startReplaceGroup(-620143115)
            sourceInformation(
                composer,
                "C*1118@46558L24,1119@46621L34,1116@46472L201:NearbyListScreen.kt#2zwz1o"
            )
            // Remembered callbacks are rebuilt only when the handler or the match changes
            composer.startReplaceGroup(-1405475363)
            sourceInformation(composer, "CC(remember):NearbyListScreen.kt#9igjgp")
            val chatInvalid = composer.changed(this.onOpenChat) or composer.changed(match)
            var openChat = composer.rememberedValue()
            // Composer.Empty means nothing is stored yet, as on first composition.
            if (chatInvalid || openChat === Composer.Empty) {
                openChat = { this.onOpenChat(match) }
                composer.updateRememberedValue(openChat)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1405473337)
            sourceInformation(composer, "CC(remember):NearbyListScreen.kt#9igjgp")
            val profileInvalid = composer.changed(this.onOpenProfile) or composer.changed(match)
            var openProfile = composer.rememberedValue()
            if (profileInvalid || openProfile === Composer.Empty) {
                openProfile = { this.onOpenProfile(match) }
                composer.updateRememberedValue(openProfile)
            }
            composer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            NearbyMatchListItem(
                match,
                openChat as () -> Unit,
                openProfile as () -> Unit,
                composer,
                0,
                0
            )
            // Closes the item group opened before the remembered callbacks; groups must end in the
            // order they started.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // A skipped item keeps its previous output.
            composer.skipToGroupEnd()
        }
    }
}

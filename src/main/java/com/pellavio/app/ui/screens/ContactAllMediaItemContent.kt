package com.pellavio.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp

import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function4

// List row of the all-media dialog: a clickable box holding the media item, followed by an inset divider.
class ContactAllMediaItemContent(
    private val items: List<MessageEntity>,
    private val onOpenMedia: (List<GalleryEntry>, Int) -> Unit,
    private val viewModel: MainViewModel
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // Each parameter takes two bits of the change mask. Bits left at zero mean the caller did
        // not know, so the composer is asked to compare.
        var dirty = changed
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        if (dirty and 0b0110 == 0) {
            // Scope uses 0b0100 for changed and 0b0010 for unchanged.
            dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        if (dirty and 0b00110000 == 0) {
            // Index uses bits 4 and 5, with the same changed/unchanged encoding as scope.
            dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // Skipping happens only when the masked bits equal the unchanged pattern for scope and
        // index. A set bit 0 always forces the body to run.
        if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 0b0001)) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Throws if index is outside items, so the row count given to the list must equal
            // items.size.
            val entry = items[index]
            composer.startReplaceGroup(402935858)
            sourceInformation(composer, "C*669@28467L26,669@28433L188,672@28654L50:ContactProfileScreen.kt#2zwz1o")
            val modifier = Modifier
            composer.startReplaceGroup(-1926663876)
            sourceInformation(composer, "CC(remember):ContactProfileScreen.kt#9igjgp")
            // The click handler is rebuilt only when onOpenMedia or entry changes. Otherwise the
            // same instance is reused and the clickable modifier sees no change.
            val invalid = composer.changed(onOpenMedia) or
                    composer.changed(entry)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = OpenMediaClick(onOpenMedia, entry)
                composer.updateRememberedValue(remembered)
            }
            val onClick = remembered as Function0<Unit>
            composer.endReplaceGroup()
            val clickableModifier = modifier.clickable(onClick = onClick)

            // Box(clickableModifier) { MediaGalleryItem(entry, viewModel) }
            sourceInformationMarkerStart(composer, 733328855, "CC(Box)P(2,1,3)71@3423L130:Box.kt#2w3rfo")
            val measurePolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
            sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3206L23,82@3357L359:Layout.kt#80mrfh")
            val compositeKeyHash = composer.compoundKeyHash
            val localMap = composer.currentCompositionLocalMap
            val materialized = composer.materializeModifier(clickableModifier)
            val constructor = ComposeUiNode.Constructor
            sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)355@14017L9:Composables.kt#9igjgp")
            // A layout node can only be emitted into a UI applier; anything else fails here.
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            composer.startReusableNode()
            // A new node is created on first composition; later passes reuse the existing one.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
            updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is written to the node only when inserting or when it differs from the
            // stored value, so unchanged rows skip the update.
            if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                composer.updateRememberedValue(compositeKeyHash)
                composer.apply(compositeKeyHash, setCompositeKeyHash)
            }
            updater.set(materialized, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(composer, -2146730711, "C72@3468L9:Box.kt#2w3rfo")
            sourceInformationMarkerStart(composer, -394892724, "C670@28533L54:ContactProfileScreen.kt#2zwz1o")
            MediaGalleryItem(entry, viewModel, composer, 0)
            // Markers close in reverse order of their starts, ending the Box content first.
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)

            // The divider is inset 80dp from the start. The trailing 6 marks thickness and color
            // as defaulted, so the divider's own defaults apply.
            HorizontalDivider(Modifier.padding(start = 80.dp), 0.dp, Color(0UL), composer, 6, 6)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // The row is left exactly as last composed.
            composer.skipToGroupEnd()
        }
    }
}

package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.IconButtonKt
import androidx.compose.material3.IconKt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SingletonAsyncImageKt
import com.pellavio.app.data.network.NearbyProfileResponse

/**
 * Row for one hidden nearby profile: picture, name with age, distance and a restore button.
 */
class NearbyProfileItem(
    private val items: List<*>,
    private val currentStyxCoins: Int,
    private val onRestore: (String) -> Unit,
    private val pendingRestoreUserId: MutableState<String?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Draws the row for items[index]. The index must lie within items, and that element must be a
     * NearbyProfileResponse.
     */
    override fun invoke(
        item: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // changed is reused below as the combined dirty mask, so the skip test at the branch sees
        // both parameters.
        var changed = changed
        ComposerKt.sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        var dirty = changed
        // The composer is asked about item only when the caller left its bits unset. The answer is
        // recorded as 4 (changed) or 2 (unchanged).
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(item)) 4 else 2
        }
        // The same rule applies to index, using 32 (changed) or 16 (unchanged).
        if ((changed and 48) == 0) {
            changed = dirty or if (composer.changed(index)) 32 else 16
        } else {
            changed = dirty
        }
        // When nothing changed and no recompose is forced, the body is skipped and the row drawn
        // last time is kept.
        if (composer.shouldExecute((changed and 147) != 146, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -632812321,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // Any other element type makes this cast throw a ClassCastException.
            val profile = items[index] as NearbyProfileResponse
            // This group wraps the whole row and is closed by the last endReplaceGroup, after the
            // button.
            composer.startReplaceGroup(1875071191)
            ComposerKt.sourceInformation(
                composer,
                "C*1834@77376L3732:NearbyListScreen.kt#2zwz1o"
            )
            val arrangement = Arrangement.INSTANCE
            val start = arrangement.getStart()
            val centerVertically = Alignment.Companion.getCenterVertically()
            val modifierFillMaxWidth = SizeKt.fillMaxWidth(Modifier.Companion, 0.0f)
            ComposerKt.sourceInformationMarkerStart(
                composer,
                693286680,
                "CC(Row)P(2,1,3)99@5124L58,100@5187L130:Row.kt#2w3rfo"
            )
            val columnMeasurePolicyRowMeasurePolicy =
                RowKt.rowMeasurePolicy(start, centerVertically, composer, 48)
            ComposerKt.sourceInformationMarkerStart(
                composer,
                -1323940314,
                "CC(Layout)P(!1,2)79@3206L23,82@3357L359:Layout.kt#80mrfh"
            )
            val group = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
            val currentCompositionLocalMap = composer.getCurrentCompositionLocalMap()
            val modifier = ComposedModifierKt.materializeModifier(
                composer,
                modifierFillMaxWidth
            )
            val factory = ComposeUiNode.Companion.getConstructor()
            ComposerKt.sourceInformationMarkerStart(
                composer,
                -692256719,
                "CC(ReusableComposeNode)P(1,2)355@14017L9:Composables.kt#9igjgp"
            )
            if (!(composer.getApplier() is Applier<*>)) {
                ComposablesKt.invalidApplier()
            }
            composer.startReusableNode()
            // On first composition a new node is created. On recomposition the existing node is
            // reused and only its properties are updated.
            if (composer.getInserting()) {
                composer.createNode(factory)
            } else {
                composer.useNode()
            }
            val composer2 = Updater.`constructor-impl`(composer)
            val function2SetMeasurePolicy = ComposeUiNode.Companion.getSetMeasurePolicy()
            Updater.`set-impl`(
                composer2,
                columnMeasurePolicyRowMeasurePolicy,
                function2SetMeasurePolicy
            )
            val function2SetResolvedCompositionLocals =
                ComposeUiNode.Companion.getSetResolvedCompositionLocals()
            Updater.`set-impl`(
                composer2,
                currentCompositionLocalMap,
                function2SetResolvedCompositionLocals
            )
            val function2SetCompositeKeyHash = ComposeUiNode.Companion.getSetCompositeKeyHash()
            // The key hash is pushed to the node only when it is being inserted or the hash has
            // changed. This avoids redundant updates.
            if (composer2.getInserting() || composer2.rememberedValue() !=
                Integer.valueOf(group)
            ) {
                composer2.updateRememberedValue(Integer.valueOf(group))
                composer2.apply(Integer.valueOf(group), function2SetCompositeKeyHash)
            }
            val function2SetModifier = ComposeUiNode.Companion.getSetModifier()
            Updater.`set-impl`(composer2, modifier, function2SetModifier)
            ComposerKt.sourceInformationMarkerStart(
                composer,
                -407735110,
                "C101@5232L9:Row.kt#2w3rfo"
            )
            val rowScope = RowScopeInstance.INSTANCE
            ComposerKt.sourceInformationMarkerStart(
                composer,
                -1763354130,
                "C1842@77845L11,1838@77592L1674,1865@79299L40,1866@79372L819,1882@80341L351,1881@80283L795:NearbyListScreen.kt#2zwz1o"
            )
            // The clip is applied before the background, so the fill follows the 10dp rounded
            // corners of the 50dp square.
            val modifierSize = SizeKt.size(Modifier.Companion, 50.dp)
            val rounded10 = RoundedCornerShape(10.dp)
            val color = MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`).getSurfaceVariant()
            val shape = ClipKt.clip(modifierSize, rounded10)
                .background(color)
            ComposerKt.sourceInformationMarkerStart(
                composer,
                733328855,
                "CC(Box)P(2,1,3)71@3423L130:Box.kt#2w3rfo"
            )
            val boxMeasurePolicyMaybeCachedBoxMeasurePolicy =
                BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.getCenter(), false)
            ComposerKt.sourceInformationMarkerStart(
                composer,
                -1323940314,
                "CC(Layout)P(!1,2)79@3206L23,82@3357L359:Layout.kt#80mrfh"
            )
            val group2 = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
            val currentCompositionLocalMap2 = composer.getCurrentCompositionLocalMap()
            val modifier2 = ComposedModifierKt.materializeModifier(composer, shape)
            val factory2 = ComposeUiNode.Companion.getConstructor()
            ComposerKt.sourceInformationMarkerStart(
                composer,
                -692256719,
                "CC(ReusableComposeNode)P(1,2)355@14017L9:Composables.kt#9igjgp"
            )
            if (!(composer.getApplier() is Applier<*>)) {
                ComposablesKt.invalidApplier()
            }
            composer.startReusableNode()
            if (composer.getInserting()) {
                composer.createNode(factory2)
            } else {
                composer.useNode()
            }
            val composer3 = Updater.`constructor-impl`(composer)
            val function2SetMeasurePolicy2 = ComposeUiNode.Companion.getSetMeasurePolicy()
            Updater.`set-impl`(
                composer3,
                boxMeasurePolicyMaybeCachedBoxMeasurePolicy,
                function2SetMeasurePolicy2
            )
            val function2SetResolvedCompositionLocals2 =
                ComposeUiNode.Companion.getSetResolvedCompositionLocals()
            Updater.`set-impl`(
                composer3,
                currentCompositionLocalMap2,
                function2SetResolvedCompositionLocals2
            )
            val function2SetCompositeKeyHash2 = ComposeUiNode.Companion.getSetCompositeKeyHash()
            if (composer3.getInserting() || composer3.rememberedValue() !=
                Integer.valueOf(group2)
            ) {
                composer3.updateRememberedValue(Integer.valueOf(group2))
                composer3.apply(Integer.valueOf(group2), function2SetCompositeKeyHash2)
            }
            val function2SetModifier2 = ComposeUiNode.Companion.getSetModifier()
            Updater.`set-impl`(composer3, modifier2, function2SetModifier2)
            ComposerKt.sourceInformationMarkerStart(
                composer,
                -2146730711,
                "C72@3468L9:Box.kt#2w3rfo"
            )
            val boxScope = BoxScopeInstance.INSTANCE
            ComposerKt.sourceInformationMarkerStart(
                composer,
                -890711569,
                "C:NearbyListScreen.kt#2zwz1o"
            )
            val nearbyImageUrl = profile.nearbyImageUrl
            // A null, empty or whitespace-only URL shows the person icon instead of loading an
            // image.
            if (nearbyImageUrl == null || nearbyImageUrl.isBlank()) {
                // The icon and the image each get their own replace group, so switching between
                // them replaces the content cleanly.
                composer.startReplaceGroup(-889888954)
                ComposerKt.sourceInformation(composer, "1861@79124L11,1858@78916L278")
                IconKt.`Icon-ww6aTOc`(
                    Icons.Filled.INSTANCE.getPerson(),
                    null as String?,
                    null,
                    MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`).getOnSurfaceVariant(),
                    composer,
                    48,
                    4
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-890679609)
                ComposerKt.sourceInformation(composer, "1846@78105L725")
                // A value starting with "http" (which includes "https") is used unchanged. Any
                // other value has the fixed host prepended, so "/p/1.jpg" becomes host +
                // "/p/1.jpg". A path without a leading slash is joined directly onto the host.
                SingletonAsyncImageKt.`AsyncImage-3HmZ8SU`(
                    if (nearbyImageUrl.startsWith("http")) nearbyImageUrl
                    else "https://app.example" + nearbyImageUrl,
                    null,
                    ClipKt.clip(SizeKt.fillMaxSize(Modifier.Companion, 0.0f), RoundedCornerShape(10.dp)),
                    null,
                    null,
                    null,
                    ContentScale.Companion.getCrop(),
                    0.0f, null, 0, composer, 1572912, 952)
                composer.endReplaceGroup()
            }
            // The markers are closed in reverse order of opening. endNode finishes the Box that
            // holds the picture, and it must come before the Spacer so the Spacer is placed as a
            // Row child.
            var composer4 = composer
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer4)
            composer4.endNode()
            ComposerKt.sourceInformationMarkerEnd(composer4)
            ComposerKt.sourceInformationMarkerEnd(composer4)
            ComposerKt.sourceInformationMarkerEnd(composer4)
            // Fixed 12dp gap between the picture and the text column.
            SpacerKt.Spacer(
                modifier = SizeKt.width(Modifier.Companion, 12.dp),
                composer = composer,
                changed = 6
            )
            // A weight of 1 gives the text column all the width left in the Row, so the restore
            // button stays at the end.
            val modifierWeight2 =
                with(rowScope) { Modifier.Companion.weight(1.0f) }
            val arrangement3 = Arrangement.INSTANCE
            val alignmentStart = Alignment.Companion.getStart()
            ComposerKt.sourceInformationMarkerStart(
                composer,
                -483455358,
                "CC(Column)P(2,3,1)87@4442L61,88@4508L133:Column.kt#2w3rfo"
            )
            val columnMeasurePolicyColumnMeasurePolicy =
                ColumnKt.columnMeasurePolicy(arrangement3.getTop(), alignmentStart, composer, 0)
            ComposerKt.sourceInformationMarkerStart(
                composer,
                -1323940314,
                "CC(Layout)P(!1,2)79@3206L23,82@3357L359:Layout.kt#80mrfh"
            )
            val group3 = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
            val currentCompositionLocalMap3 = composer.getCurrentCompositionLocalMap()
            val modifier3 = ComposedModifierKt.materializeModifier(
                composer,
                modifierWeight2
            )
            val factory3 = ComposeUiNode.Companion.getConstructor()
            ComposerKt.sourceInformationMarkerStart(
                composer,
                -692256719,
                "CC(ReusableComposeNode)P(1,2)355@14017L9:Composables.kt#9igjgp"
            )
            if (!(composer.getApplier() is Applier<*>)) {
                ComposablesKt.invalidApplier()
            }
            composer.startReusableNode()
            if (composer.getInserting()) {
                composer.createNode(factory3)
            } else {
                composer.useNode()
            }
            val composer5 = Updater.`constructor-impl`(composer)
            val function2SetMeasurePolicy3 = ComposeUiNode.Companion.getSetMeasurePolicy()
            Updater.`set-impl`(
                composer5,
                columnMeasurePolicyColumnMeasurePolicy,
                function2SetMeasurePolicy3
            )
            val function2SetResolvedCompositionLocals3 =
                ComposeUiNode.Companion.getSetResolvedCompositionLocals()
            Updater.`set-impl`(
                composer5,
                currentCompositionLocalMap3,
                function2SetResolvedCompositionLocals3
            )
            val function2SetCompositeKeyHash3 = ComposeUiNode.Companion.getSetCompositeKeyHash()
            if (composer5.getInserting() || composer5.rememberedValue() !=
                Integer.valueOf(group3)
            ) {
                composer5.updateRememberedValue(Integer.valueOf(group3))
                composer5.apply(Integer.valueOf(group3), function2SetCompositeKeyHash3)
            }
            val function2SetModifier3 = ComposeUiNode.Companion.getSetModifier()
            Updater.`set-impl`(composer5, modifier3, function2SetModifier3)
            ComposerKt.sourceInformationMarkerStart(
                composer,
                -384672921,
                "C89@4556L9:Column.kt#2w3rfo"
            )
            val columnScope = ColumnScopeInstance.INSTANCE
            ComposerKt.sourceInformationMarkerStart(
                composer,
                -889307703,
                "C1867@79449L388,1877@80091L11,1874@79874L283:NearbyListScreen.kt#2zwz1o"
            )
            // Produces text such as "x, 30". Limited to one line, and a long name is cut with an
            // ellipsis instead of pushing the button off the row.
            TextKt.`Text--4IGK_g`(
                "${profile.username}, ${profile.age}",
                null,
                0L,
                15.sp,
                null,
                FontWeight.Companion.getSemiBold(),
                null,
                0L,
                null,
                null,
                0L,
                TextOverflow.Companion.getEllipsis(),
                false,
                1,
                0,
                null,
                null,
                composer,
                199680,
                3120,
                120790
            )
            // A null distance is shown as "? km entfernt".
            TextKt.`Text--4IGK_g`(
                "${profile.distanceKm ?: "?"} km entfernt",
                null,
                MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`).getOnSurfaceVariant(),
                12.sp,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                3072,
                0,
                131058
            )
            // This closes the Column node and its markers, so the IconButton becomes a Row child.
            var composer6 = composer
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer6)
            composer6.endNode()
            ComposerKt.sourceInformationMarkerEnd(composer6)
            ComposerKt.sourceInformationMarkerEnd(composer6)
            ComposerKt.sourceInformationMarkerEnd(composer6)
            composer6.startReplaceGroup(358844438)
            ComposerKt.sourceInformation(composer6, "CC(remember):NearbyListScreen.kt#9igjgp")
            // The checks are joined with non-short-circuit `or`, so every changed() call runs and
            // records its value each time. Short-circuiting would leave later values unrecorded
            // and make the next comparison wrong.
            var it =
                (composer6.changed(currentStyxCoins) or composer6.changedInstance(profile)) or
                        composer6.changed(onRestore)
            var value = composer.rememberedValue()
            // Empty means this slot has never been filled, which is the case on first composition.
            if (it || value == Composer.Companion.getEmpty()) {
                // A new handler is built only when the coin count, the profile or onRestore
                // changed. Otherwise the same instance is reused, so the IconButton can skip.
                val function0 = HiddenProfileRestoreClick(
                    currentStyxCoins,
                    profile,
                    onRestore,
                    pendingRestoreUserId
                )
                value = function0
                composer6.updateRememberedValue(function0)
            }
            composer6.endReplaceGroup()
            // The remembered value here is always the HiddenProfileRestoreClick stored above, so
            // the cast holds.
            IconButtonKt.IconButton(
                value as Function0<Unit>,
                null,
                false,
                null,
                null,
                `ComposableSingletons$NearbyListScreenKt`.INSTANCE.`getLambda-37$app_playstoreRelease`(),
                composer,
                196608,
                30
            )
            // This closes the Row node, and then the replace group opened before the Row. The
            // order must mirror the starts above.
            composer6 = composer
            ComposerKt.sourceInformationMarkerEnd(composer6)
            ComposerKt.sourceInformationMarkerEnd(composer6)
            composer6.endNode()
            ComposerKt.sourceInformationMarkerEnd(composer6)
            ComposerKt.sourceInformationMarkerEnd(composer6)
            ComposerKt.sourceInformationMarkerEnd(composer6)
            composer6.endReplaceGroup()
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            // Skipping keeps the previously emitted Row and its children in place.
            composer.skipToGroupEnd()
        }
    }
}

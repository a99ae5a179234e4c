package com.pellavio.app.ui.screens

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/** Semantics block that sets no properties. */
internal object EmptySemanticsBlock : (SemanticsPropertyReceiver) -> Unit {
    /**
     * Adds no properties, so the receiver is left unchanged.
     */
    override fun invoke(semantics: SemanticsPropertyReceiver) {}
}

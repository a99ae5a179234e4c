package com.pellavio.app.ui.screens

// Ergebnis-Callback, der das Ergebnis bewusst ignoriert.
internal object IgnoreBooleanResult : (Boolean) -> Unit {
    /**
     * True and false are both dropped, so callers learn no outcome.
     */
    override fun invoke(p1: Boolean) {}
}

package com.pellavio.app.ui.screens

/** Liefert für jedes Grid-Element den Wert `null`. */
object NullGridItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument: every call returns null, whatever the item.
     */
    override fun invoke(i: Any?): Any? = null
}

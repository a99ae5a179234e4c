package com.pellavio.app.ui.screens

// Default content type for grid items: every swatch has none.
object BarColorPickerDialogNullLambda : (Any?) -> Any? {
    /**
     * The argument is ignored, so all swatches share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}

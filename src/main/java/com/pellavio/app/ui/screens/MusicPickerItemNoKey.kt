package com.pellavio.app.ui.screens

/** Default content type for rows: none. */
internal object MusicPickerItemNoKey : (Any?) -> Nothing? {
    /**
     * Every row gets null, so all rows share one content type.
     */
    override fun invoke(ignored: Any?): Nothing? = null
}

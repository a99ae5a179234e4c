package com.pellavio.app.ui.screens

/** Standard-contentType der Track-Liste: liefert für jeden Eintrag null. */
internal object TrackListNullKey : Function1<Any?, Nothing?> {
    /**
     * Returning null for every item gives all rows one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}

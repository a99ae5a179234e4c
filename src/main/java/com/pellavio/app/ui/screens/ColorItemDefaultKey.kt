package com.pellavio.app.ui.screens

/** Default content type for color items: always null. */
private object ColorItemDefaultKey : (Any?) -> Any? {
    /**
     * Returning null puts every color item into one shared reuse pool.
     */
    override fun invoke(item: Any?): Any? = null
}

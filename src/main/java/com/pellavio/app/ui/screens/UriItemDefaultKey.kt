package com.pellavio.app.ui.screens

/** Default content type for uri items: always null. */
private object UriItemDefaultKey : (Any?) -> Any? {
    /**
     * Returning null puts every URI item into one shared reuse pool.
     */
    override fun invoke(item: Any?): Any? = null
}

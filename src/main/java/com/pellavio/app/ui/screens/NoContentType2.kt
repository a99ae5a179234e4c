package com.pellavio.app.ui.screens

/**
 * Gives every item a null content type, so all items share one type.
 */
private object NoContentType2 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

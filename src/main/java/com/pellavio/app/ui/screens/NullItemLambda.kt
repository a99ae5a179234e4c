package com.pellavio.app.ui.screens

/**
 * Lambda that returns null for every item.
 */
object NullItemLambda : (Any?) -> Nothing? {
    /**
     * The argument is ignored. Null is the only value of type Nothing?.
     */
    override fun invoke(p1: Any?): Nothing? = null
}

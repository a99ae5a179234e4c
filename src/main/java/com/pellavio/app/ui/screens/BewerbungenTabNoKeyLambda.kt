package com.pellavio.app.ui.screens

// Default content type: every item maps to null.
internal object BewerbungenTabNoKeyLambda : (Any?) -> Nothing? {
    /**
     * Returning Nothing? means null is the only possible result.
     */
    override fun invoke(item: Any?): Nothing? = null
}

package com.pellavio.app.ui.screens

/** Content-type provider for lazy list items that gives no content type. */
class NullContentTypeLambda : (Any?) -> Nothing? {

    /**
     * A null content type puts every item in one shared reuse group.
     */
    override fun invoke(obj: Any?): Nothing? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = NullContentTypeLambda()
    }
}

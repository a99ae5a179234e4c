package com.pellavio.app.ui.screens

// Default content type for list items: always null
object SparkCommentsDefaultKey : Function1<Any?, Any?> {
    /**
     * Ignores its argument, so every item gets the same type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}

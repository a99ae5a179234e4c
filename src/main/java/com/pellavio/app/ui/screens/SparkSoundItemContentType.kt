package com.pellavio.app.ui.screens

/**
 * An index outside items throws instead of quietly returning null.
 */
internal class SparkSoundItemContentType(private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Every item shares the null content type; the lookup still checks the index.
        items[index]
        return null
    }
}

/*
 * Maps an item index to the key that the key lambda gives for that item.
 */
package com.pellavio.app.ui.screens

internal class SparkFormatStripItemKey(private val key: (SparkFrameRatio) -> Any, private val items: List<SparkFrameRatio>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])

}

/*
 * Maps an item index to the content type that contentType gives for that item.
 */
package com.pellavio.app.ui.screens

internal class SparkFormatStripItemContentType(private val contentType: (SparkFrameRatio) -> Any?, private val items: List<SparkFrameRatio>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])

}

/*
 * Returns null as the content type for any argument at all.
 */
package com.pellavio.app.ui.screens

internal object SparkFormatStripItemContentTypeDefault : (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}

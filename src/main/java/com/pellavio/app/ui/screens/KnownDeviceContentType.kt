/*
 * Turns a per-item content-type function into a lookup by list index, so an out-of-range index
 * throws.
 */
package com.pellavio.app.ui.screens

class KnownDeviceContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) {
    operator fun invoke(i: Int) = contentType(items[i])
}

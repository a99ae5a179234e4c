/*
 * Turns a per-item key function into a lookup by list index, so an out-of-range index throws.
 */
package com.pellavio.app.ui.screens

class KnownDeviceKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) {
    operator fun invoke(i: Int) = key(items[i])
}

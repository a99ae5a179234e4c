package com.pellavio.app.ui.screens

import kotlin.jvm.internal.Lambda

/**
 * Item key function that returns null for every argument.
 */
object DefaultItemKey : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}

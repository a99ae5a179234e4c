/*
 * A class, not an object: each instance is a function returning null.
 */
package com.pellavio.app.ui.screens

private class NullItemKey5 : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}

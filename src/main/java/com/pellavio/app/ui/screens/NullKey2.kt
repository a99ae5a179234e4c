/*
 * Returns a lambda of type (Any?) -> Nothing? that maps every argument to null.
 */
package com.pellavio.app.ui.screens

private fun NullKey2() = { _: Any? -> null }

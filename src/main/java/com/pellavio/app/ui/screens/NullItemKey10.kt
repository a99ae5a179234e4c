/*
 * File-private function object that maps every argument, including null, to null.
 */
package com.pellavio.app.ui.screens

private object NullItemKey10 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

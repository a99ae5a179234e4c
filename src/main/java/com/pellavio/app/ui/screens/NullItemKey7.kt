/*
 * File-private function object over non-null arguments that always returns null.
 */
package com.pellavio.app.ui.screens

private object NullItemKey7 : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}

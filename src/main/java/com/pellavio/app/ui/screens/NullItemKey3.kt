/*
 * File-private function object whose invoke accepts any value and returns null.
 */
package com.pellavio.app.ui.screens

private object NullItemKey3 : (Any?) -> Any? {
            override fun invoke(item: Any?): Any? = null
        }

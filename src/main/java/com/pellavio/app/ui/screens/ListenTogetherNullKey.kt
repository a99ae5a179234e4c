/*
 * Key function that returns null for every item it receives.
 */
package com.pellavio.app.ui.screens

object ListenTogetherNullKey : (Any) -> Nothing? {
    override fun invoke(item: Any) = null
}

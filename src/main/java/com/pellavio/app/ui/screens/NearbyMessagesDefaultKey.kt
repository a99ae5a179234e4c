/*
 * Key function that returns null for any item it receives.
 */
package com.pellavio.app.ui.screens

internal object NearbyMessagesDefaultKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}

/*
 * A shared Boolean callback that ignores its argument and does nothing.
 */
package com.pellavio.app.ui.screens

object NoOpBooleanCallback : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
    }
}

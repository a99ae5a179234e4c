/*
 * Forwards msg unchanged to onDone, with no state change or thread switch.
 */
package com.pellavio.app.ui

internal fun MainViewModel.reportResetUsersDone(onDone: (String) -> Unit, msg: String) = onDone(msg)

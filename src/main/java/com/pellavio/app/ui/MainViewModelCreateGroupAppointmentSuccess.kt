/*
 * Reports a successful group appointment creation by calling onResult with true.
 */
package com.pellavio.app.ui

internal fun MainViewModel.reportCreateGroupAppointmentSuccess(onResult: (Boolean) -> Unit) {
    onResult(true)
}

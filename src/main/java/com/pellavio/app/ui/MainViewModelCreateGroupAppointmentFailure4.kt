/*
 * Reports a failed group appointment creation by calling onResult with false.
 */
package com.pellavio.app.ui

internal fun MainViewModel.reportCreateGroupAppointmentFailure4(onResult: (Boolean) -> Unit) {
    onResult(false)
}

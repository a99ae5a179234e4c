/*
 * Reports a failed content purchase with the given message to onResult.
 */
package com.pellavio.app.ui

fun MainViewModel.purchaseContentError(onResult: (Boolean, String) -> Unit, msg: String) {
    onResult(false, msg)
}

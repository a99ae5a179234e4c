/*
 * Reports success with the response's message, or a default text when that is null.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.PurchaseResponse

fun MainViewModel.purchaseContentSuccess(onResult: (Boolean, String) -> Unit, body: PurchaseResponse) {
    onResult(true, body.message ?: "Erfolg")
}

/*
 * Reports a failed purchase with a fixed message, independent of any response.
 */
package com.pellavio.app.ui

fun MainViewModel.purchaseContentFailure(onResult: (Boolean, String) -> Unit) {
    onResult(false, "Kauf fehlgeschlagen")
}

/*
 * Resolves a phone number to the matching user's fakeNumber through the callback; error responses
 * and exceptions both report null.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.lookupUserByPhone(phoneE164: String, onResult: (String?) -> Unit) {
    try {
        val resp = apiService.getUserByPhone(phoneE164)
        if (resp.isSuccessful) {
            val fakeId = resp.body()?.fakeNumber
            onResult(fakeId)
        } else {
            onResult(null)
        }
    } catch (e: Exception) {
        onResult(null)
    }
}

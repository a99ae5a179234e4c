package com.pellavio.app.ui

import timber.log.Timber

/**
 * Fragt den Server nach einem Stripe PaymentIntent-Clientsecret.
 *
 * @param onResult Callback mit (clientSecret, publishableKey) oder null bei Fehler.
 */
internal suspend fun MainViewModel.createStripePaymentIntent(
    onResult: (clientSecret: String?, publishableKey: String?) -> Unit
) {
    // Any failure, including a successful response without a body, reaches onResult as (null,
    // null).
    try {
        val resp = apiService.createStripePaymentIntent()
        if (resp.isSuccessful) {
            val body = resp.body()
            onResult(body?.clientSecret, body?.publishableKey)
        } else {
            onResult(null, null)
        }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("createStripePaymentIntent fehlgeschlagen: ${e.message}")
        onResult(null, null)
    }
}

/*
 * Sends the PaymentSheet intent id to the server, then applies the reply: a positive added amount
 * shows a credit message, and a new balance is written to the user store and the current user
 * state.
 */
package com.pellavio.app.ui

import timber.log.Timber

/** Confirms a completed Stripe PaymentSheet flow on the server. */
suspend fun onStripePaymentCompletedWork(
    model: MainViewModel,
    paymentIntentId: String,
) {
            try {
                val response = model.apiService.confirmStripePayment(mapOf("payment_intent_id" to paymentIntentId))
                if (!response.isSuccessful) return
                val body = response.body()
                // Both values are parsed through their string form, so 25.0 becomes "25.0" and
                // then 25; a missing or unparsable value gives 0 for added and null for the
                // balance.
                val added = body?.get("added")?.toString()?.toDoubleOrNull()?.toInt() ?: 0
                val newBalance = body?.get("new_balance")?.toString()?.toDoubleOrNull()?.toInt()
                if (added > 0) {
                    model._billingMessage.value = "+$added Styx gutgeschrieben!"
                }
                if (newBalance != null) {
                    val user = model._currentUser.value?.copy(styx = newBalance)
                    if (user != null) {
                        // The store is written before the state is updated; with no current user
                        // the new balance is dropped.
                        model.userDao.insertUser(user)
                        model._currentUser.value = user
                    }
                }
            } catch (e: Exception) {
                Timber.tag("MainViewModel").e("onStripePaymentCompleted fehlgeschlagen: ${e.message}")
            }
}

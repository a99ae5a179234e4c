/*
 * Handles a coin purchase, posting a message only when the returned amount is positive.
 */
package com.pellavio.app.ui

import com.pellavio.app.billing.CoinPurchaseInfo

suspend fun MainViewModel.initBilling(session: CoinPurchaseInfo): Int {
        val amount = handleCoinPurchase(session)
        if (amount > 0)
            _billingMessage.value = "+$amount Styx gutgeschrieben!"
        return amount
    }

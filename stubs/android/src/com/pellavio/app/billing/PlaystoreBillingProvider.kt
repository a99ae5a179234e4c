// STAND-IN: the app-store billing service cannot be had here. This replaces the Play billing
// backend of [BillingProvider]; it sells nothing, so every purchase stays unpaid.
package com.pellavio.app.billing

import android.app.Activity
import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

class PlaystoreBillingProvider @Inject constructor(
    @Suppress("unused") @ApplicationContext private val context: Context
) : BillingProvider {
    // No store to ask: nothing is on offer, and no purchase is ever completed.
    override suspend fun queryProducts(): List<StyxProduct> = emptyList()

    override suspend fun purchase(activity: Activity, product: StyxProduct): CoinPurchaseInfo? = null
}

package com.pellavio.app.billing

import android.app.Activity

/**
 * Seam over the app-store billing backend that sells Styx coins ([StyxProduct]).
 *
 * Bound to [PlaystoreBillingProvider] in [BillingProviderModule].
 */
interface BillingProvider {
    /** Die Styx-Pakete, die der Store gerade anbietet. */
    suspend fun queryProducts(): List<StyxProduct>

    /** Kauft [product] über den Store; null, wenn der Kauf nicht abgeschlossen (bezahlt) wurde. */
    suspend fun purchase(activity: Activity, product: StyxProduct): CoinPurchaseInfo?
}

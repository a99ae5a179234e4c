package com.pellavio.app.billing

/**
 * Seam over the app-store billing backend that sells Styx coins ([StyxProduct]).
 *
 * Bound to [PlaystoreBillingProvider] in [BillingProviderModule].
 */
interface BillingProvider

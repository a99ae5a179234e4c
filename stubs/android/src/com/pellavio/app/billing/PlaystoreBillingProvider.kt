// STAND-IN: the app-store billing service cannot be had here. This replaces the Play billing
// backend of [BillingProvider]; it sells nothing, so every purchase stays unpaid.
package com.pellavio.app.billing

import android.content.Context
import javax.inject.Inject

class PlaystoreBillingProvider @Inject constructor(
    @Suppress("unused") private val context: Context
) : BillingProvider

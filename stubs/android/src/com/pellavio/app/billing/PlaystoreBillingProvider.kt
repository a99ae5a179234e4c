// STAND-IN: the app-store billing service cannot be had here. This replaces the Play billing
// backend of [BillingProvider]; it sells nothing, so every purchase stays unpaid.
package com.pellavio.app.billing

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

class PlaystoreBillingProvider @Inject constructor(
    @Suppress("unused") @ApplicationContext private val context: Context
) : BillingProvider

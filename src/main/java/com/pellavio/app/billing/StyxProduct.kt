package com.pellavio.app.billing

/**
 * Domain model for a purchasable product.
 */
data class StyxProduct(
    val productId: String,
    val displayName: String,
    /** Display-ready price string, e.g. "$0.99", "€0,99". */
    val formattedPrice: String,
    /** Raw price value in micros. */
    val priceAmountMicros: Long,
)

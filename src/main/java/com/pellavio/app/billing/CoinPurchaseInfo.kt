package com.pellavio.app.billing

/**
 * Ein abgeschlossener Styx-Kauf im App-Store, den der Server noch gutschreiben muss: das gekaufte
 * Produkt ([StyxProduct.productId]) und das Kauf-Token, mit dem der Server den Kauf prüft.
 */
data class CoinPurchaseInfo(
    val productId: String,
    val purchaseToken: String,
)

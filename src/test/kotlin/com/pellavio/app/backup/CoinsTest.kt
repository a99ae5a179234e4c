package com.pellavio.app.backup

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pellavio.app.billing.CoinPurchaseInfo
import com.pellavio.app.testing.SignedInApp
import com.pellavio.app.ui.initBilling
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.atomic.AtomicInteger

/**
 * Styx coins from the contacts menu: the store sells nothing here (unpaid), so the screen says so,
 * and card payment is refused by the server;
 * a purchase the store confirms (set by the test) is credited by the server, a refused one is not.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoinsTest {
    @get:Rule
    val app = SignedInApp("""{"user_id":"u1","name":"Anna","is_phone_verified":true,"styx":20}""")
    private val confirms = AtomicInteger()

    init {
        app.answer("/api/payments/stripe/intent", """{"detail":"Kein Zahlungsanbieter angebunden"}""", 503)
        app.answer("/api/payments/play/confirm") {
            if (confirms.incrementAndGet() == 1) MockResponse().setResponseCode(402).setBody("{}")
            else MockResponse().setBody("""{"added":100,"styx":120}""")
        }
    }

    @Test
    fun storeShowsUnpaidAndOnlyAConfirmedPurchaseIsCredited() {
        app.awaitSignedIn()
        app.compose.onNodeWithContentDescription("Menü").performClick()
        app.compose.onNodeWithText("Coins").performClick()
        // The store offers nothing here, and card payment ends at the server without a payment provider.
        app.waitUntil("the store's offer") { app.compose.onAllNodesWithText("Gerade sind keine Styx-Pakete erhältlich.").fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithText("🪙 20").assertExists()
        app.compose.onNodeWithText("Mit Karte bezahlen").performScrollTo().performClick()
        app.awaitShown("Die Kartenzahlung ist gerade nicht möglich.")
        assertEquals(1, app.sent("POST /api/payments/stripe/intent").size)

        val purchase = CoinPurchaseInfo("styx_100", "pt-1")
        assertEquals(0, runBlocking { app.viewModel.initBilling(purchase) })
        assertEquals(null, app.viewModel.billingMessage.value)
        assertEquals(20, app.viewModel.currentUser.value!!.styx)

        assertEquals(100, runBlocking { app.viewModel.initBilling(purchase) })
        val body = JSONObject(app.sent("POST /api/payments/play/confirm").last().body.readUtf8())
        assertEquals("styx_100" to "pt-1", body.getString("product_id") to body.getString("purchase_token"))
        app.awaitShown("+100 Styx gutgeschrieben!")
        app.compose.onNodeWithText("🪙 120").assertExists()
    }
}

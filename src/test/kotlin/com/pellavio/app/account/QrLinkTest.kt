/*
 * Exercises linking by QR code from the devices page. The scan button starts the scanner activity,
 * and the test answers that launch through Robolectric's activity shadow with a chosen decoded
 * content. JSON content leads to a details lookup and then a scan request for a web client. A
 * website URL instead asks the user and sends a confirmation. Replies are set up in init, and the
 * linked list's reply is swapped before the first scan so the page reloads with the new device.
 */
package com.pellavio.app.account

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.zxing.client.android.Intents
import com.pellavio.app.R
import com.pellavio.app.testing.SignedInApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * "Gerät verknüpfen" on the devices page: the scanner's result (the camera is a device; its decoded
 * content comes back as the scanner activity hands it on) links a web client, or approves a website login.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrLinkTest {
    @get:Rule
    val app = SignedInApp()

    init {
        // The list starts empty, so the empty-state text can be awaited first.
        app.answer("/api/devices/linked", "[]")
        // The details reply supplies the qr_request_id that the scan request must send back.
        app.answer("/api/auth/qr/details", """{"wallet_address_hash":"h-1","qr_request_id":"q-1"}""")
        app.answer("/api/auth/qr/scan", "")
        app.answer("/api/auth/qr/confirm", "")
    }

    /** Waits with the frames running, so work in the screens' own coroutine scopes goes on. */
    private fun waitFor(what: String, check: () -> Boolean) = app.waitUntil(what) { app.compose.mainClock.advanceTimeByFrame(); check() }

    private fun shows(s: String) = app.compose.onAllNodes(hasText(s, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Taps the scan button and answers the scanner's activity with [content]. */
    private fun scan(content: String) {
        // The click records a launch for result on the activity's shadow, which the next block
        // takes and answers.
        app.compose.onNodeWithText(app.context.getString(R.string.devices_add_button)).performClick()
        app.compose.runOnUiThread {
            val shadow = shadowOf(app.compose.activity)
            val started = shadow.nextStartedActivityForResult
            // Asserting the prompt extra confirms that this launch is the scanner with the page's
            // prompt, and not some other activity.
            assertEquals(app.context.getString(R.string.devices_qr_prompt), started.intent.getStringExtra(Intents.Scan.PROMPT_MESSAGE))
            // Delivers RESULT_OK with the content under the scanner's result key, in the form the
            // scanner activity would return it.
            shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, content))
        }
    }


    @Test
    fun scannedWebClientIsLinkedAndAWebsiteLoginIsApproved() {
        app.awaitContactList()
        app.compose.onNodeWithContentDescription("Menü").performClick()
        app.compose.onNodeWithText(app.context.getString(R.string.devices_title)).performScrollTo().performClick()
        // All three lists are requested when the page opens. Waiting for them keeps the later
        // sent() checks apart from the page's first load.
        waitFor("the device lists") { app.sent("GET /api/devices/linked").isNotEmpty() && app.sent("GET /api/devices/known").isNotEmpty() && app.sent("GET /api/devices").isNotEmpty() }
        waitFor("the empty list") { shows("Keine verknüpften Geräte.") }

        // Swapped before the scan, so the reload after the link finds the new device.
        app.answer("/api/devices/linked", """[{"id":"w1","device_name":"Firefox am Laptop"}]""")
        scan("""{"t":"web-tok","wk":"wallet-1"}""")
        waitFor("the linked device") { shows("Gerät erfolgreich verknüpft") && shows("Firefox am Laptop") }
        // single() proves that exactly one scan POST was made. Its body combines the scanned token
        // and wallet key with the request id from the details reply.
        val link = JSONObject(app.sent("POST /api/auth/qr/scan").single().body.readUtf8())
        assertEquals("web-tok", link.getString("token"))
        assertEquals("wallet-1", link.getString("wallet_key"))
        assertEquals("q-1", link.getString("qr_request_id"))
        // The details lookup passes the scanned wallet key as a query parameter.
        assertEquals("wallet-1", app.sent("GET /api/auth/qr/details").single().requestUrl!!.queryParameter("wallet_key"))

        // A website's login QR asks first and links nothing by itself.
        scan("https://web.example/login?token=site-1")
        waitFor("the question") { shows(app.context.getString(R.string.devices_site_login_message)) }
        app.compose.onNode(hasClickAction() and hasText(app.context.getString(R.string.devices_site_login_confirm))).performClick()
        waitFor("the approval") { shows("Website-Login bestätigt") }
        // The confirmation carries the token taken from the URL's query and an approve flag.
        val confirm = JSONObject(app.sent("POST /api/auth/qr/confirm").single().body.readUtf8())
        assertEquals("site-1", confirm.getString("token"))
        assertTrue(confirm.getBoolean("approve"))
        // Still only one scan POST, since the website QR went only to confirm.
        assertEquals(1, app.sent("POST /api/auth/qr/scan").size)
    }
}

package com.pellavio.app.chatmedia

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.pellavio.app.LiveLocationService
import com.pellavio.app.testing.SignedInApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Sharing the own live location with Bernd (the live map's "Standort live teilen"): the location
 * service reports each fix, the app sends it to Bernd as `location_update` and shows its own pin;
 * ending the share stops the service and removes the pin.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveLocationTest {
    @get:Rule
    val app = SignedInApp()
    private val chat = BerndsChat(app)

    init {
        app.answer("/api/chats/u2/messages", "[]")
    }

    private fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; time = System.currentTimeMillis()
    }

    /** The service start the app asked for (other services may have been started before it). */
    private fun startedLiveLocation(application: Application): android.content.Intent =
        generateSequence { shadowOf(application).nextStartedService }.first { it.component?.className == LiveLocationService::class.java.name }

    private fun updates() = chat.frames.filter { it.optString("type") == "location_update" && it.optString("receiver_id", "u2") == "u2" }
        .map { it.getJSONObject("payload") }

    @Test
    fun sharedLocationGoesToTheChatUntilTheShareEnds() {
        chat.open()
        val application = app.context as Application
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(52.52, 13.40))

        LiveLocationService.start(app.context, "u2", 15 * 60_000L)
        val service = Robolectric.buildService(LiveLocationService::class.java, startedLiveLocation(application)).create().startCommand(0, 1)
        assertTrue(LiveLocationService.isRunning.value)
        // The last fix goes out at once, then each new one.
        app.waitUntil("the last fix sent to Bernd") { updates().isNotEmpty() }
        assertEquals(52.52, updates().first().getDouble("lat"), 1e-9)
        shadowOf(lm).simulateLocation(fix(48.14, 11.58))
        app.waitUntil("the new fix sent") { updates().any { it.getDouble("lat") == 48.14 } }
        app.waitUntil("the own pin at the new place") { app.viewModel.liveLocationPins.value["u1"]?.lat == 48.14 }

        // The live map opened during the share shows it; ending it there stops the service, the only chat's share.
        app.compose.onNodeWithContentDescription("Anhang").performClick()
        chat.click("Standort")
        chat.click("Live-Standort teilen")
        chat.click("Teilen beenden")
        service.withIntent(startedLiveLocation(application)).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertFalse(LiveLocationService.isRunning.value)
    }

    @Test
    fun theNotificationsStopTellsTheChatTheShareEnded() {
        chat.open()
        val application = app.context as Application
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(52.52, 13.40))
        LiveLocationService.start(app.context, "u2", 15 * 60_000L)
        val service = Robolectric.buildService(LiveLocationService::class.java, startedLiveLocation(application)).create().startCommand(0, 1)
        app.waitUntil("the own pin") { app.viewModel.liveLocationPins.value["u1"] != null }
        // "Beenden" in the sharing notification, as the shade presses it.
        shadowOf(service.get()).lastForegroundNotification.actions.single { it.title == "Beenden" }.actionIntent.send()
        service.withIntent(startedLiveLocation(application)).startCommand(0, 2)
        app.waitUntil("location_stop to Bernd") { chat.frames.any { it.optString("type") == "location_stop" && it.optString("receiver_id") == "u2" } }
        app.waitUntil("the own pin removed") { app.viewModel.liveLocationPins.value["u1"] == null }
        service.destroy()
    }
}

package com.pellavio.app.cast

import android.content.Context
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.cast.framework.CastContext
import com.pellavio.app.chromecast.ChromecastV2Client
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// No Google Play services and no Cast device here: the Cast framework cannot start.
@RunWith(RobolectricTestRunner::class)
class CastDiscoveryManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val v2 by lazy { ChromecastV2Client(context) }
    private val manager by lazy { CastDiscoveryManager(v2) }
    private val sent = mutableListOf<JSONObject>()

    private fun startSession() = v2.sessionStarted { sent += JSONObject(it) }

    @Test
    fun pickerWithoutCastReportsFailureAndDropsPendingSpark() {
        // Configured as in the app (options provider and Play services version in the manifest),
        // the framework fails on the missing Cast module.
        val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!
        info.metaData = (info.metaData ?: Bundle()).apply {
            putInt("com.google.android.gms.version", 12451000)
            putString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY, CastOptionsProvider::class.java.name)
        }
        var failures = 0
        manager.setOnCastSessionStartFailed { failures++ }
        manager.setPendingCastSparkId("s1")
        manager.requestDevicePicker()
        assertEquals(1, failures)
        assertFalse(manager.isCasting.value)
        assertFalse(manager.castAvailable.value)

        // A session started later does not load the spark of the failed attempt.
        startSession()
        assertTrue(manager.isCasting.value)
        assertTrue(sent.isEmpty())

        manager.setOnCastSessionStartFailed(null)
        manager.requestDevicePicker()
        assertEquals(1, failures)
    }

    @Test
    fun startedSessionLoadsPendingSparkOnceAndRelaysReceiverMessages() {
        manager.setPendingCastSparkId("s7")
        manager.setPendingCastImageUrls(listOf("https://sparks.example/a.jpg"))
        manager.setPendingCastMusicUrl("https://sparks.example/m.mp3")
        startSession()
        assertTrue(manager.isCasting.value)
        val load = sent.single()
        assertEquals(ChromecastV2Client.TYPE_LOAD_SPARK, load.getString("type"))
        assertEquals("s7", load.getString("sparkId"))
        assertEquals("https://sparks.example/a.jpg", load.getJSONArray("imageUrls").getString(0))
        assertEquals("https://sparks.example/m.mp3", load.getString("musicUrl"))
        assertEquals(null, manager.castCurrentUrl.value)

        // No track on the media channel: seeking goes to the spark on the receiver.
        manager.castSeekTo(4200)
        assertEquals(ChromecastV2Client.TYPE_SEEK, sent.last().getString("type"))
        assertEquals(4200L, sent.last().getLong("positionMs"))

        val nav = mutableListOf<Int>()
        manager.setOnSparkNavMessage { nav += it }
        v2.onReceiverMessage("""{"type":"SPARK_NAV","direction":"next"}""")
        v2.onReceiverMessage("""{"type":"SPARK_NAV","direction":"prev"}""")
        v2.onReceiverMessage("kein json")
        manager.setOnSparkNavMessage(null)
        v2.onReceiverMessage("""{"type":"SPARK_NAV","direction":"next"}""")
        assertEquals(listOf(1, -1), nav)

        v2.sessionEnded()
        assertFalse(manager.isCasting.value)
        assertFalse(v2.seekTo(1))
        // The spark was consumed by the first session.
        startSession()
        assertEquals(2, sent.size)
    }
}

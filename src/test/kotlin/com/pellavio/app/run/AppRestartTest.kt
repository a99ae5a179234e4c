package com.pellavio.app.run

import com.pellavio.app.AdventSchedule
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The first login on a fresh install moves the app into the account's profile slot by killing its
 * process; the start command starts it again, and the new process comes up signed in with the
 * contacts from the server. Runs the start command's own processes (see [host]). There a picture
 * picked in Bernd's chat and given a text in the image editor is uploaded.
 */
class AppRestartTest {
    @Test
    fun firstLoginRestartsTheAppSignedInWithItsContacts() {
        val requests = CopyOnWriteArrayList<String>()
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty().substringBefore('?')
                requests += "${request.method} $path ${request.getHeader("Authorization")}"
                return when (path) {
                    "/api/auth/login", "/api/auth/login/phone" -> MockResponse().setBody("""{"access_token":"tok-1","user_id":"u1","token_type":"bearer"}""")
                    "/api/users/me" -> MockResponse().setBody("""{"user_id":"u1","name":"Anna","is_phone_verified":true}""")
                    "/api/contacts" -> MockResponse().setBody("""[{"partner_id":"u2","partner_fake_number":"+491709999","partner_name":"Bernd"}]""")
                    "/speedtest/upload" -> MockResponse()
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        val output = File.createTempFile("app-output", ".txt").apply { deleteOnExit() }
        val photo = File.createTempFile("photo", ".png").apply { deleteOnExit(); javax.imageio.ImageIO.write(java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", this) }
        System.setProperty("home.server", server.url("/").toString())
        // On an Advent Sunday the login screen first shows that Sunday's video over it; the user closes it.
        val adventVideo = if (AdventSchedule.slotForDate(LocalDate.now()) != null) "click Schließen;" else ""
        System.setProperty(
            "app.commands",
            "click So funktioniert Pellavio;click Ich habe den Datenschutzhinweis gelesen und akzeptiere ihn.;click Verstanden, los geht's;$adventVideo" +
                "type Telefonnummer=1701234567;type Passwort=geheim123;click Anmelden;wait 20000;wait 10000;tree;" +
                "click Bernd;wait 1000;click Anhang;click Bild;pick $photo;wait 1000;click Text;type Text=Hallo;click Hinzufügen;click Send;wait 3000;quit"
        )
        try {
            assertEquals(0, host(ProcessBuilder.Redirect.appendTo(output)))
        } finally {
            System.clearProperty("home.server")
            System.clearProperty("app.commands")
            server.shutdown()
        }
        val printed = output.readText()
        // The login killed the first process; the second one restored the session from the stored token.
        assertEquals(2, Regex("App started").findAll(printed).count())
        assertTrue(requests.contains("GET /api/contacts Bearer tok-1"))
        assertTrue(printed.substringAfterLast("App started").contains("Bernd"))
        // The work scheduled after the login runs once it is due: the speed test uploads to the home server.
        assertTrue(requests.any { it.startsWith("POST /speedtest/upload") })
        assertTrue(requests.any { it.startsWith("POST /api/media") })
    }
}

package com.pellavio.app.run

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.pellavio.app.MainActivity
import com.pellavio.app.data.local.EncryptedCredentialStore
import com.pellavio.app.data.local.UserPreferencesRepository
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app under Robolectric (its Android host here) for a person. The home-server setting
 * is pointed at -Dhome.server (default http://127.0.0.1:8080/, the stand-in server's address).
 * Commands come from stdin, or from -Dapp.commands="a;b;c":
 * tree | click TEXT | type LABEL=TEXT | back | wait MS | shot FILE.png | quit
 */
fun main() {
    val result = JUnitCore().run(AppSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppSession {
    private val compose = createAndroidComposeRule<MainActivity>()

    /** Sets the home server before the activity starts, through the app's own settings store. */
    private val homeServer = object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            val url = System.getProperty("home.server", "http://127.0.0.1:8080/")
            runBlocking {
                UserPreferencesRepository(context, EncryptedCredentialStore(context)).setHomeServerUrl(url)
            }
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(homeServer).around(compose)

    @Test
    fun session() {
        val scripted = System.getProperty("app.commands")
        val commands = scripted?.split(';')?.iterator()
            ?: generateSequence { print("> "); System.out.flush(); readlnOrNull() }.iterator()
        println("App started. Commands: tree | click TEXT | type LABEL=TEXT | back | wait MS | shot FILE.png | quit")
        for (raw in commands) {
            val line = raw.trim()
            val arg = line.substringAfter(' ', "").trim()
            try {
                when (line.substringBefore(' ')) {
                    "tree" -> println(compose.onRoot(useUnmergedTree = false).printToString())
                    "click" -> { compose.onNodeWithText(arg).performClick(); compose.waitForIdle(); println("clicked '$arg'") }
                    "type" -> {
                        val label = arg.substringBefore('=')
                        compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextInput(arg.substringAfter('='))
                        compose.waitForIdle()
                        println("typed into '$label'")
                    }
                    "back" -> {
                        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
                        compose.waitForIdle()
                        println("back")
                    }
                    "wait" -> {
                        val until = System.currentTimeMillis() + (arg.toLongOrNull() ?: 1000L)
                        while (System.currentTimeMillis() < until) {
                            ShadowLooper.idleMainLooper()
                            Thread.sleep(50)
                        }
                        compose.waitForIdle()
                        println("waited")
                    }
                    "shot" -> {
                        val bmp = compose.onRoot().captureToImage().asAndroidBitmap()
                        val f = File(arg.ifEmpty { "screen.png" }).absoluteFile
                        f.parentFile?.mkdirs()
                        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        println("saved ${bmp.width}x${bmp.height} to $f")
                    }
                    "quit", "exit" -> return
                    "" -> {}
                    else -> println("unknown command: $line")
                }
            } catch (e: Throwable) {
                println("failed: $e")
            }
        }
    }
}

/*
 * Renders seasonal greeting cards as PNG images and shows the greeting dialog that can share them.
 * Four event wrappers pass fixed text and colours to one private renderer. The renderer draws onto
 * a bitmap, writes it into the app cache and returns a FileProvider URI, and
 * shareGreetingCardImage offers that URI to a share chooser. ContactlistGreetingDialog picks a
 * card composable by event name and owns the isSharingCard flag that the four event cards receive.
 * On the Easter path, the button sets the flag and launches the render on Dispatchers.IO, since
 * drawing and writing the file block the thread.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.core.content.FileProvider
import timber.log.Timber
import java.io.File

// Greeting cards of the contact list's seasonal events: the dialog opened by tapping the mascot
// five times, and the card image that its share button renders and hands to other apps.

/**
 * Draws a 1080×1350 greeting card ([emoji] line, [title], [body] lines and "– [username]") in the
 * event's colours, saves it as PNG under cache/greetings and returns its content URI; null when
 * drawing or saving fails. Runs on the caller's thread (callers use an IO dispatcher).
 */
private fun generateAndSaveGreetingCard(
    context: Context,
    username: String,
    fileTag: String,
    emoji: String,
    title: String,
    body: List<String>,
    background: Int,
    accent: Int,
    textColor: Int,
): Uri? = try {
    // The canvas is a fixed 1080×1350 (4:5), and every coordinate below is in these pixels. Text x
    // is always w / 2f = 540, because the paint centres each string on x.
    val w = 1080
    val h = 1350
    // ARGB_8888 uses 4 bytes per pixel, so this bitmap holds 1080 × 1350 × 4 = 5,832,000 bytes
    // until it is recycled below.
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    c.drawColor(background)
    val frame = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent; style = Paint.Style.STROKE; strokeWidth = 18f }
    // The frame rect runs from (40, 40) to (1040, 1310) with 60 px corners. The 18 px stroke is
    // centred on that path, so it covers 31 to 49 px from each edge.
    c.drawRoundRect(RectF(40f, 40f, w - 40f, h - 40f), 60f, 60f, frame)
    // One paint serves all text, so each apply must come before the draw it styles. The emoji line
    // keeps Paint's default colour.
    val center = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    center.textSize = 150f
    // The y values given to drawText are baselines, not the tops of the glyphs.
    c.drawText(emoji, w / 2f, 330f, center)
    center.apply { color = accent; textSize = 86f; typeface = Typeface.DEFAULT_BOLD }
    c.drawText(title, w / 2f, 560f, center)
    center.apply { color = textColor; textSize = 52f; typeface = Typeface.DEFAULT }
    // Body lines step 72 px from 720, so three lines land at 720, 792 and 864. Each line is drawn
    // as given, without wrapping or shrinking.
    body.forEachIndexed { i, line -> c.drawText(line, w / 2f, 720f + i * 72f, center) }
    // A blank or whitespace-only username skips the signature, whose baseline would be 1350 − 200
    // = 1150.
    if (username.isNotBlank()) {
        center.apply { color = accent; textSize = 58f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC) }
        c.drawText("– $username", w / 2f, h - 200f, center)
    }
    // The result of mkdirs is ignored. If the folder cannot be created, the write below throws and
    // the catch returns null.
    val dir = File(context.cacheDir, "greetings").apply { mkdirs() }
    // Each tag has one fixed name, so a new render overwrites the previous card of that event,
    // e.g. "easter_greeting.png".
    val file = File(dir, "${fileTag}_greeting.png")
    // use closes the stream even if compress throws. PNG is lossless, so the encoder ignores the
    // quality value of 100.
    file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // The pixels are freed only after compress has written them; bmp must not be read or drawn on
    // after this line.
    bmp.recycle()
    // The authority must match a FileProvider whose configured paths cover cache/greetings.
    // Otherwise getUriForFile throws IllegalArgumentException, which the catch turns into null.
    FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
} catch (e: Exception) {
    // Failures are only logged, and callers just receive null.
    Timber.e(e, "greeting card failed")
    null
}

/**
 * The fileTag picks the file name ("xmas" gives xmas_greeting.png). Literals such as 0xFFFFEBEE
 * exceed Int.MAX_VALUE, so Kotlin types them as Long. toInt() keeps the same 32 ARGB bits as a
 * negative Int.
 */
internal fun generateAndSaveXmasCard(context: Context, username: String): Uri? = generateAndSaveGreetingCard(
    context, username, "xmas", "🎄🎁⭐", "Besinnliche Weihnachten!",
    listOf("Ich wünsche dir und deinen Liebsten", "eine ruhige, friedvolle und", "besinnliche Weihnachtszeit!"),
    0xFFFFEBEE.toInt(), 0xFFB71C1C.toInt(), 0xFF7F0000.toInt()
)

/**
 * This card has two body lines, so only the baselines 720 and 792 are used.
 */
internal fun generateAndSaveHalloweenCard(context: Context, username: String): Uri? = generateAndSaveGreetingCard(
    context, username, "halloween", "🎃👻🦇", "Fröhliches Halloween!",
    listOf("Lass dich von den Kürbissen nicht erschrecken –", "Süßes oder Saures! 🍬"),
    0xFF212121.toInt(), 0xFFFF6D00.toInt(), 0xFFE0E0E0.toInt()
)

internal fun generateAndSaveMayCard(context: Context, username: String): Uri? = generateAndSaveGreetingCard(
    context, username, "may", "🌼🌷🌸", "Tanz in den Mai!",
    listOf("Die Mainacht ruft! Ich wünsche dir", "eine wundervolle Feier und einen", "fröhlichen Start in den Mai!"),
    0xFFF1F8E9.toInt(), 0xFF2E7D32.toInt(), 0xFF1B5E20.toInt()
)

internal fun generateAndSaveEasterCard(context: Context, username: String): Uri? = generateAndSaveGreetingCard(
    context, username, "easter", "🐣🥚🐰", "Frohe Ostern!",
    listOf("Ich wünsche dir sonnige Ostertage", "und eine erfolgreiche Eiersuche!"),
    0xFFFFFDE7.toInt(), 0xFFF9A825.toInt(), 0xFF5D4037.toInt()
)

/** Offers a saved card image to other apps. */
internal fun shareGreetingCardImage(context: Context, uri: Uri) {
    // EXTRA_STREAM carries the content URI, and the image/png type lets receivers that accept PNG
    // images offer themselves.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        // The read grant lets the chosen app open this FileProvider URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    try {
        // NEW_TASK lets startActivity work when context is not an Activity. Failures, such as no
        // app handling the intent, are only logged.
        context.startActivity(Intent.createChooser(send, "Grußkarte teilen").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        Timber.e(e, "share greeting card failed")
    }
}

/**
 * The greeting of [event] ("xmas", "halloween", "may", "easter"); other events get a plain greeting.
 * The share button renders the card and offers it to other apps.
 */
@Composable
internal fun ContactlistGreetingDialog(event: String, username: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This single flag goes to all four event cards. remember keeps it across recompositions while
    // the dialog stays in composition, and each new composition starts it at false.
    val isSharingCard = remember { mutableStateOf(false) }
    val onShareCard: (Uri) -> Unit = { uri -> shareGreetingCardImage(context, uri) }
    Dialog(onDismissRequest = onDismiss) {
        // Matching is exact; any other event name falls through to the plain card.
        when (event) {
            "xmas" -> XmasGreetingDialogCard(onDismiss, scope, context, username, onShareCard, isSharingCard)()
            "halloween" -> HalloweenGreetingDialogCard(onDismiss, scope, context, username, onShareCard, isSharingCard)()
            "may" -> MayGreetingDialogCard(onDismiss, scope, context, username, onShareCard, isSharingCard).Content()
            "easter" -> EasterGreetingDialogCard(username, isSharingCard, onDismiss) {
                // The flag is set before launching, so the button disables on the next frame and a
                // second tap cannot start a second render. This composable never resets it; the
                // flag is handed to shareEasterCard.
                isSharingCard.value = true
                // The scope comes from rememberCoroutineScope, so a render still running is
                // cancelled when the dialog leaves composition.
                scope.launch(Dispatchers.IO) { shareEasterCard(context, username, onShareCard, isSharingCard) }
            }
            else -> ContactlistPlainGreetingCard(event, username, onDismiss)
        }
    }
}

/** The Easter greeting with a button that shares it as a card image. */
@Composable
private fun EasterGreetingDialogCard(username: String, isSharingCard: MutableState<Boolean>, onDismiss: () -> Unit, onShare: () -> Unit) {
    Card(shape = RoundedCornerShape(24.dp), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("🐣", fontSize = 56.sp)
            // The if-expression is the right operand of +. For example, username "Sam" gives
            // "Frohe Ostern, Sam!" and a blank one gives "Frohe Ostern!".
            Text("Frohe Ostern" + if (username.isNotBlank()) ", $username!" else "!", fontWeight = FontWeight.Bold, fontSize = 20.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(16.dp))
            // The button stays disabled while isSharingCard is true.
            Button(onClick = onShare, enabled = !isSharingCard.value) { EasterGreetingSendIcon(isSharingCard) }
            TextButton(onClick = onDismiss) { Text("Danke!") }
        }
    }
}

/*
 * Drives switchToImage directly on plain Compose state holders, with no UI. The fields start as
 * picture 0's edits: one two-point red stroke, one sticker at (5, 5), zoom 2.5 panned by (30,
 * −10), and drawing, crop and a selection all active. The test switches to picture 1 and checks it
 * starts blank. It then tries a switch to the picture already shown and one to an index outside
 * the list. Finally it returns to picture 0 and checks that its edits come back from the saved
 * map, while picture 1's zoom stays stored there.
 */
package com.pellavio.app.status

import android.net.Uri
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.pellavio.app.ui.screens.DrawingPathData
import com.pellavio.app.ui.screens.PerImageStatusState
import com.pellavio.app.ui.screens.StickerEmojiOverlay
import com.pellavio.app.ui.screens.StickerImageOverlay
import com.pellavio.app.ui.screens.StickerTextOverlay
import com.pellavio.app.ui.screens.switchToImage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Switching pictures in the image status editor: the picture left keeps its edits and zoom, the target gets its own back. */
@RunWith(RobolectricTestRunner::class)
class StatusPictureSwitchTest {
    /**
     * Two pictures, so only indices 0 and 1 are valid; the switch to 5 checks that any other index
     * is ignored.
     */
    private val images = mutableStateListOf(Uri.parse("file:///a.png"), Uri.parse("file:///b.png"))
    /**
     * Starts empty. switchToImage fills it with the state of the picture being left, keyed by its
     * index, which is how the last assertion can read picture 1's zoom.
     */
    private val saved = mutableMapOf<Int, PerImageStatusState>()
    private val paths = mutableStateOf(listOf(DrawingPathData(listOf(Offset.Zero, Offset(1f, 1f)), Color.Red, 4f)))
    private val index = mutableIntStateOf(0)
    private val texts = mutableStateOf<List<StickerTextOverlay>>(emptyList())
    private val emojis = mutableStateOf<List<StickerEmojiOverlay>>(emptyList())
    private val stickers = mutableStateOf(listOf(StickerImageOverlay(imageUrl = "/s.png", offset = Offset(5f, 5f))))
    private val background = mutableStateOf<Color?>(null)
    private val drawing = mutableStateOf(true)
    /**
     * A non-null selection id, so the test can see the switch clear it.
     */
    private val selected = mutableStateOf<String?>("x")
    private val cropMode = mutableStateOf(true)
    private val cropReady = mutableStateOf(true)
    /**
     * Non-default zoom and pan for picture 0, so the return trip proves they were restored and not
     * reset to 1, 0, 0.
     */
    private val scale = mutableFloatStateOf(2.5f)
    private val offsetX = mutableFloatStateOf(30f)
    private val offsetY = mutableFloatStateOf(-10f)

    /**
     * Passes every holder in the order switchToImage takes them, with the target index last; each
     * call changes these shared fields in place.
     */
    private fun switchTo(i: Int) = switchToImage(
        images, saved, paths, index, texts, emojis, stickers, background, drawing, selected, cropMode, cropReady, scale, offsetX, offsetY, i
    )

    @Test
    fun eachPictureKeepsItsOwnEditsAndZoom() {
        // Keeps picture 0's sticker list to compare with after returning.
        val firstStickers = stickers.value
        switchTo(1)
        // The new picture starts empty and unzoomed; modes and selection end.
        assertEquals(1, index.intValue)
        assertEquals(emptyList<StickerImageOverlay>(), stickers.value)
        assertEquals(emptyList<DrawingPathData>(), paths.value)
        assertEquals(listOf(1f, 0f, 0f), listOf(scale.floatValue, offsetX.floatValue, offsetY.floatValue))
        assertFalse(drawing.value || cropMode.value || cropReady.value)
        assertNull(selected.value)

        // Zooms picture 1, so the saved map's value for key 1 can be told apart from picture 0's.
        scale.floatValue = 1.5f
        // A switch to the picture already shown and one to a missing index must both leave the
        // index at 1 and the zoom at 1.5.
        switchTo(1)
        switchTo(5)
        assertEquals("the picture shown and an index outside the list change nothing", 1, index.intValue)
        assertEquals(1.5f, scale.floatValue)

        switchTo(0)
        // Restored from the saved map: the same sticker list and the single stroke.
        assertEquals(firstStickers, stickers.value)
        assertEquals(1, paths.value.size)
        assertEquals(listOf(2.5f, 30f, -10f), listOf(scale.floatValue, offsetX.floatValue, offsetY.floatValue))
        // Leaving picture 1 stored its 1.5 zoom under key 1.
        assertEquals(1.5f, saved.getValue(1).imageScale)
    }
}

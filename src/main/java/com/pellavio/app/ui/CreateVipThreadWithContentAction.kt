/*
 * Creates a VIP thread, then fills it with messages: the trimmed body text if present, one message
 * per URL, and one per media item after uploading it. The new thread is added to the view model's
 * list before any message is sent. onDone runs on the main dispatcher: false if creation fails or
 * an exception escapes, otherwise true, even if some uploads fail.
 */
package com.pellavio.app.ui

import android.net.Uri
import com.pellavio.app.data.network.VipThreadCreate
import com.pellavio.app.data.network.VipThreadMessageCreate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

internal class CreateVipThreadWithContentAction(
    private val viewModel: MainViewModel,
    private val categoryId: String,
    private val title: String,
    private val body: String,
    private val urls: List<String>,
    private val mediaUris: List<Uri>,
    private val onDone: (Boolean) -> Unit
) {
    suspend operator fun invoke() {
        try {
            val res = viewModel.apiService.createVipThread(VipThreadCreate(categoryId, title))
            // An unsuccessful response or empty body reports false without touching the thread
            // list.
            if (!res.isSuccessful || res.body() == null) { withContext(Dispatchers.Main) { onDone(false) }; return }
            val thread = res.body()!!
            // Prepends on the main dispatcher, so [a, b] becomes [thread, a, b].
            withContext(Dispatchers.Main) { viewModel._vipThreads.value = listOf(thread) + viewModel._vipThreads.value }
            if (body.trim().isNotBlank()) {
                viewModel.apiService.createThreadMessage(thread.id, VipThreadMessageCreate(body.trim(), null, "text"))
            }
            for (url in urls) {
                // The URL serves as both the message content and its link.
                viewModel.apiService.createThreadMessage(thread.id, VipThreadMessageCreate(url, url, "url"))
            }
            for (uri in mediaUris) {
                // Each item has its own try, so one failing item is only logged and the loop goes
                // on.
                try {
                    // An unknown type falls back to image/jpeg.
                    val mime = viewModel.context.contentResolver.getType(uri) ?: "image/jpeg"
                    val isVideo = mime.startsWith("video")
                    // Extension is the MIME subtype, with jpeg mapped to jpg and quicktime to mov;
                    // image/png stays png.
                    val ext = mime.substringAfterLast('/').let { if (it == "jpeg") "jpg" else if (it == "quicktime") "mov" else it }
                    // A stream that cannot be opened skips this item.
                    val bytes = viewModel.context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: continue
                    val name = "thread_${System.currentTimeMillis()}.$ext"
                    val rb = bytes.toRequestBody(mime.toMediaTypeOrNull())
                    val part = MultipartBody.Part.createFormData("file", name, rb)
                    val typeRb = (if (isVideo) "video" else "image").toRequestBody("text/plain".toMediaTypeOrNull())
                    val up = viewModel.apiService.uploadMedia(typeRb, part)
                    if (up.isSuccessful && up.body() != null) {
                        val relUrl = up.body()!!["url"]
                        val absUrl = if (relUrl != null) viewModel.toAbsoluteUrl(relUrl) else null
                        // Without a returned url no message is posted for the item.
                        if (absUrl != null) {
                            val mediaContent = if (isVideo) "Video" else "Bild"
                            viewModel.apiService.createThreadMessage(thread.id, VipThreadMessageCreate(mediaContent, absUrl, if (isVideo) "video" else "image"))
                        }
                    }
                } catch (e: Exception) { Timber.tag("MainViewModel").e("Thread-Media-Upload: ${e.message}") }
            }
            withContext(Dispatchers.Main) { onDone(true) }
        } catch (e: Exception) {
            // Exceptions here report false even if the thread was already added to the list.
            Timber.tag("MainViewModel").e("createVipThreadWithContent: ${e.message}")
            withContext(Dispatchers.Main) { onDone(false) }
        }
    }
}

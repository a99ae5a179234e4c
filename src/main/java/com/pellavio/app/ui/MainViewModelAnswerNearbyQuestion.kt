/*
 * Sends an answer to a nearby question through the MainViewModel's apiService, optionally uploads
 * an attached image, then reloads the user's nearby questions. The image step runs only after the
 * server accepts the answer. A failed image upload is only logged, so onSuccess still fires. Any
 * other exception ends in onError with its message.
 */
package com.pellavio.app.ui

import android.net.Uri
import com.pellavio.app.data.network.NearbyAnonAnswerRequest
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

/** Antwort senden */
internal class MainViewModelAnswerNearbyQuestion(
    private val `$this`: MainViewModel,
    private val questionId: String,
    private val answer: String,
    private val imageUri: Uri?,
    private val onSuccess: () -> Unit,
    private val onError: (String) -> Unit
) {
    suspend fun run() {
        try {
            val response = `$this`.apiService.answerNearbyQuestion(
                questionId,
                NearbyAnonAnswerRequest(answer)
            )
            // A non-success status stops here, before any image upload or reload.
            if (!response.isSuccessful) {
                onError("Fehler beim Antworten")
                return
            }

            // Bild upload
            if (imageUri != null) {
                try {
                    val inputStream = `$this`.context.contentResolver.openInputStream(imageUri)
                    // use closes the stream after reading. A null stream from the resolver leaves
                    // bytes null, and the upload is skipped.
                    val bytes = inputStream?.use { it.readBytes() }
                    if (bytes != null) {
                        val requestFile = bytes.toRequestBody("image/*".toMediaTypeOrNull())
                        val imagePart = MultipartBody.Part.createFormData(
                            "image", "answer.jpg", requestFile
                        )
                        `$this`.apiService.uploadAnswerImage(questionId, imagePart)
                    }
                } catch (e: Exception) {
                    Timber.tag("NearbyQ").e(e, "Bild-Upload fehlgeschlagen")
                }
            }

            // If this reload throws, the outer catch sends the error to onError instead of calling
            // onSuccess.
            `$this`.loadMyNearbyQuestions()
            onSuccess()
        } catch (e: Exception) {
            onError(e.message ?: "Unbekannter Fehler")
        }
    }
}

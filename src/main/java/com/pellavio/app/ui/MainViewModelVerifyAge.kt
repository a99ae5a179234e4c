/*
 * Uploads an ID image and a birthdate as a multipart request to the age-verification endpoint and
 * publishes the outcome in _ageVerificationResult. If the server reports success, it refreshes the
 * verification flags from getMe() and writes the merged user first to userDao, then to
 * _currentUser. Any exception ends in a failed result that carries the exception message.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.AgeVerificationResponse
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

/**
 * Lädt das Ausweisbild mit Geburtsdatum zur Altersverifikation hoch und
 * übernimmt bei Erfolg den Verifikationsstatus in den lokalen User.
 */
internal suspend fun MainViewModel.verifyAgeRequest(imageFile: File, birthdate: String) {
    try {
        // Clearing first means observers see null while the request runs, so a result from an
        // earlier attempt is not shown meanwhile.
        _ageVerificationResult.value = null  // alten Wert löschen
        // The whole file is read into memory and is always labelled image/jpeg.
        val requestBody = imageFile.readBytes().toRequestBody("image/jpeg".toMediaTypeOrNull())
        val filePart = MultipartBody.Part.createFormData("file", imageFile.name, requestBody)
        val birthdatePart = birthdate.toRequestBody("text/plain".toMediaTypeOrNull())
        val resp = apiService.verifyAge(filePart, birthdatePart)
        // HTTP-Fehlerantworten abfangen
        if (!resp.isSuccessful) {
            // A non-2xx reply becomes a synthetic failure, e.g. 413 gives "Serverfehler (413)",
            // and the user is left untouched.
            _ageVerificationResult.value = AgeVerificationResponse(
                success = false,
                message = "Serverfehler (${resp.code()})"
            )
            return
        }
        _ageVerificationResult.value = resp.body()

        // is18Verified über getMe() vom Server übernehmen; fehlt der Server-User,
        // fällt ageVerified auf true zurück.
        val ageOk = resp.body()?.success == true
        // A null body or success=false skips the user update.
        if (ageOk) {
            try {
                val meResp = apiService.getMe()
                if (meResp.isSuccessful) {
                    val serverUser = meResp.body()
                    // If no user is loaded, nothing is persisted even though verification
                    // succeeded.
                    _currentUser.value?.let { user ->
                        val updated = user.copy(
                            ageVerified = serverUser?.ageVerified ?: true,
                            is18Verified = serverUser?.is18Verified ?: false
                        )
                        userDao.insertUser(updated)
                        _currentUser.value = updated
                    }
                }
            } catch (e: Exception) {
                // Fehler bei getMe() — lokal nur ageVerified setzen
                _currentUser.value?.let { user ->
                    val updated = user.copy(
                        ageVerified = true
                    )
                    // This path keeps the existing is18Verified value and changes only
                    // ageVerified.
                    userDao.insertUser(updated)
                    _currentUser.value = updated
                }
            }
        }
    } catch (e: Exception) {
        Timber.tag("AgeVerify").e("verifyAge fehlgeschlagen: ${e.message}")
        // Reached on file-read errors and on failures of the verifyAge call itself.
        _ageVerificationResult.value = AgeVerificationResponse(
            success = false,
            message = "Verbindungsfehler: ${e.message}"
        )
    }
}

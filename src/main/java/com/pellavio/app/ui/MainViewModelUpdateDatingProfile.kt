/*
 * Saves the signed-in user's dating profile, then applies the image changes and refreshes the data
 * shown from the server. Everything runs in one viewModelScope coroutine, and _isLoading stays
 * true until the finally block. Nothing happens when _currentUser is null. Image and gallery steps
 * run only after the profile update returns a successful response. Gallery slots 1, 2 and 3 are
 * then handled one after another. The user's own profile and the nearby list are reloaded last.
 */
package com.pellavio.app.ui

import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.network.NearbyProfileCreate
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

fun MainViewModel.updateDatingProfile(
    username: String,
    age: Int,
    gender: String,
    lookingFor: String,
    lat: Double,
    lng: Double,
    height: Int,
    description: String,
    isVisible: Boolean,
    hasChildren: String,
    wantsChildren: String,
    imageUri: Uri?,
    galleryUri1: Uri?,
    deleteGallery1: Boolean,
    galleryUri2: Uri?,
    deleteGallery2: Boolean,
    galleryUri3: Uri?,
    deleteGallery3: Boolean
) {
    viewModelScope.launch {
        _isLoading.value = true
        try {
            _currentUser.value?.let {
                // A height of zero or less is sent as null, so 0 becomes null while 175 stays 175.
                val heightInt = if (height > 0) height else null
                val profile = NearbyProfileCreate(
                    userId = it.userId, username = username, description = description,
                    age = age, gender = gender, lookingFor = lookingFor,
                    lat = lat, lng = lng, height = heightInt, isVisible = isVisible, hasChildren = hasChildren, wantsChildren = wantsChildren
                )
                // On an unsuccessful response no images are sent and no status message is set;
                // only the loading flag is reset.
                if (apiService.updateNearbyProfile(profile).isSuccessful) {
                    // Hauptbild hochladen (falls ausgewählt)
                    if (imageUri != null) {
                        // If uriToFile returns null, the main image is skipped. This upload has no
                        // runCatching, so an exception here goes to the outer catch and skips the
                        // gallery steps and reloads.
                        uriToFile(imageUri)?.let { file ->
                            val reqFile = file.asRequestBody("image/*".toMediaTypeOrNull())
                            val body = MultipartBody.Part.createFormData("file", file.name, reqFile)
                            apiService.uploadNearbyImage(it.userId, body)
                        }
                    }
                    // Galerie-Bilder nacheinander handhaben
                    suspend fun handleGallery(index: Int, uri: Uri?, delete: Boolean) {
                        // A delete request wins over a new image, so the uri is ignored when
                        // delete is true.
                        if (delete) {
                            // Netzwerkfehler hier ignorieren, Profil ist schon gespeichert
                            runCatching { apiService.deleteNearbyGalleryPhoto(it.userId, index) }
                        } else if (uri != null) {
                            uriToFile(uri)?.let { f ->
                                val rb = f.asRequestBody("image/*".toMediaTypeOrNull())
                                val part = MultipartBody.Part.createFormData("file", f.name, rb)
                                // Netzwerkfehler hier ignorieren, Profil ist schon gespeichert
                                runCatching { apiService.uploadNearbyGalleryPhoto(it.userId, index, part) }
                            }
                        }
                    }
                    // These calls suspend in turn, and each slot number goes to the API unchanged.
                    handleGallery(1, galleryUri1, deleteGallery1)
                    handleGallery(2, galleryUri2, deleteGallery2)
                    handleGallery(3, galleryUri3, deleteGallery3)
                    _statusMessage.value = "Profil aktualisiert."
                    loadMyDatingProfile()
                    // The nearby list reloads with the stored radius, converted to Double, and the
                    // stored gender, age and friendship filters.
                    _userPrefs.value.let { p -> loadNearbyUsers(p.datingRadius.toDouble(), p.nearbyGenderFilter, p.nearbyAgeMin, p.nearbyAgeMax, p.nearbyFriendshipOnly) }
                }
            }
        } catch (e: Exception) { _statusMessage.value = "Fehler beim Speichern." } finally { _isLoading.value = false }
    }
}

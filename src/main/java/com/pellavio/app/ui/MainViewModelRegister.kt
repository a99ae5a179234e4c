package com.pellavio.app.ui

import com.pellavio.app.data.network.UserCreateRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * If key setup fails, registration still proceeds with a null ECDH key. A blank email and a false
 * child flag are sent as null. On success, login takes over and loading is not cleared here.
 */
internal suspend fun MainViewModel.registerWork(phoneNumber: String, name: String, password: String, smsCode: String, email: String?, isChildAccount: Boolean, birthDate: String?, inviteToken: String?) { _isLoading.value = true; try { val ecdh = withContext(Dispatchers.IO) { ecdhPublicKeyValue() }; val resp = apiService.register(UserCreateRequest(phoneNumber = phoneNumber, name = name, password = password, phone = phoneNumber, ecdhPublicKey = ecdh, smsCode = smsCode, email = email?.trim()?.ifEmpty { null }, isChild = if (isChildAccount) true else null, birthDate = birthDate, invitationToken = inviteToken)); if (resp.isSuccessful) login(phoneNumber, password, true, false) else { _statusMessage.value = "Registrierung fehlgeschlagen: ${resp.errorBody()?.string() ?: "Unbekannter Fehler"}"; _isLoading.value = false } } catch (e: Exception) { _statusMessage.value = "Fehler: ${e.message}"; _isLoading.value = false } }

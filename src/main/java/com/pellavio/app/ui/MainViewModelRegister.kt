package com.pellavio.app.ui

import com.pellavio.app.data.network.UserCreateRequest
import org.json.JSONObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * If key setup fails, registration still proceeds with a null ECDH key. A blank email and a false
 * child flag are sent as null. On success, login takes over and loading is not cleared here; an
 * earlier failure's message goes. A refusal shows the server's "detail".
 */
internal suspend fun MainViewModel.registerWork(phoneNumber: String, name: String, password: String, smsCode: String, email: String?, isChildAccount: Boolean, birthDate: String?, inviteToken: String?, licenseDate: String? = null, licenseKey: String? = null) { _isLoading.value = true; try { val ecdh = withContext(Dispatchers.IO) { ecdhPublicKeyValue() }; val resp = apiService.register(UserCreateRequest(phoneNumber = phoneNumber, name = name, password = password, phone = phoneNumber, ecdhPublicKey = ecdh, smsCode = smsCode, email = email?.trim()?.ifEmpty { null }, isChild = if (isChildAccount) true else null, birthDate = birthDate, invitationToken = inviteToken, licenseDate = licenseDate, licenseKey = licenseKey)); if (resp.isSuccessful) { _statusMessage.value = null; login(phoneNumber, password, true, false) } else { _statusMessage.value = "Registrierung fehlgeschlagen: ${resp.errorBody()?.string()?.let { runCatching { JSONObject(it).optString("detail") }.getOrNull()?.ifBlank { null } ?: it } ?: "Unbekannter Fehler"}"; _isLoading.value = false } } catch (e: Exception) { _statusMessage.value = "Fehler: ${e.message}"; _isLoading.value = false } }

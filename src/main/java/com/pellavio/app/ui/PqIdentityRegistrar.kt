package com.pellavio.app.ui

import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.data.network.EcdhKeyUpdateRequest
import java.io.IOException
import timber.log.Timber

/**
 * Meldet die Identität dieses Geräts beim Netzwerk an: den ECDH-Schlüssel und den
 * Signaturschlüssel aus dem [CryptoManager]. Aufgerufen, nachdem sich die Nummer des Kontos
 * geändert hat, damit Kontakte unter der neuen Nummer dieselben Schlüssel finden.
 */
object PqIdentityRegistrar {

    private const val TAG = "LETHE_E2EE"

    /**
     * Stellt die Schlüsselpaare sicher und lädt sie hoch, wenn der Server einen anderen (oder
     * keinen) ECDH-Schlüssel kennt. Wirft, wenn der Server die Schlüssel nicht annimmt.
     */
    suspend fun ensureRegisteredForNetwork(viewModel: MainViewModel) {
        val user = viewModel._currentUser.value
        val pub = CryptoManager.ensureKeyPair(viewModel.context, user?.privateKey, user?.publicKey)
        val signing = CryptoManager.ensureSigningKeyPair()
        if (viewModel.apiService.getMe().body()?.publicKey == pub) {
            Timber.tag(TAG).d("Identität ist dem Netzwerk bereits bekannt")
            return
        }
        val resp = viewModel.apiService.updateEcdhKey(EcdhKeyUpdateRequest(ecdhPublicKey = pub, signingPublicKey = signing))
        if (!resp.isSuccessful) throw IOException("Schlüssel-Registrierung fehlgeschlagen (${resp.code()})")
        // Lokal dasselbe Paar merken, falls es eben erst entstanden ist.
        val privateKey = CryptoManager.exportSoftPrivateKey()
        if (user != null && (user.publicKey != pub || (privateKey != null && user.privateKey != privateKey))) {
            val updated = user.copy(publicKey = pub, privateKey = privateKey ?: user.privateKey)
            viewModel.userDao.insertUser(updated)
            viewModel._currentUser.value = updated
        }
        Timber.tag(TAG).i("Identität beim Netzwerk registriert")
    }
}

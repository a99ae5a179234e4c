/*
 * Returns the key string that CryptoManager.ensureKeyPair yields for the app context and the
 * user's stored private key.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.data.local.UserEntity

class EcdhPublicKeyProvider(
    private val viewModel: MainViewModel,
    private val user: UserEntity
) {
    suspend fun run(): String {
        return CryptoManager.ensureKeyPair(viewModel.context, user.privateKey)
    }
}

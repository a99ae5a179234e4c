package com.pellavio.app.ui

import com.pellavio.app.data.crypto.CryptoManager

/**
 * Ensures an ECDH key pair exists and returns its public key, or null on failure.
 */
internal fun MainViewModel.ecdhPublicKeyValue(): String? = try { CryptoManager.ensureKeyPair(context) } catch (_: Exception) { null }

package com.pellavio.app.ui

/**
     * Stellt ein ECDH Key Pair sicher und lädt den Public Key auf den Server.
     */
    suspend fun MainViewModel.uploadEcdhKeyAfterPhoneChange() {
        // A failure in steps 1 to 3 is only logged, so the handshake renewal below still runs.
        try {
            // 1. ECDH KeyPair sicherstellen, bestehende Keys werden übergeben
            val existingPriv = _currentUser.value?.privateKey
            val existingPub = _currentUser.value?.publicKey
            val ecdhPublicKeyBase64 = com.pellavio.app.data.crypto.CryptoManager.ensureKeyPair(
                context,
                existingPriv,
                existingPub
            )
            // 2. Private Key lokal speichern, falls gerade ersetzt
            val newPrivateKey = com.pellavio.app.data.crypto.CryptoManager.exportSoftPrivateKey()
            // The user is rewritten only when the exported key differs from the stored one; a null
            // export changes nothing.
            if (newPrivateKey != null && newPrivateKey != existingPriv) {
                // If no current user is set, the new private key is not stored.
                _currentUser.value?.copy(privateKey = newPrivateKey)?.also { updatedUser ->
                    userDao.insertUser(updatedUser)
                    _currentUser.value = updatedUser
                }
            }
            // 3. Public Key auf dem Server aktualisieren
            apiService.updateEcdhKey(
                com.pellavio.app.data.network.EcdhKeyUpdateRequest(
                    ecdhPublicKey = ecdhPublicKeyBase64
                )
            )
        } catch (e: Exception) {
            timber.log.Timber.tag("LETHE_E2EE").w("ECDH-Upload nach Nummernwechsel: ${e.message}")
        }
        // 4. Handshakes mit allen Kontakten still erneuern
        renewAllContactHandshakesSilent()
    }

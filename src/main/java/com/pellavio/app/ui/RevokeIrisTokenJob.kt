package com.pellavio.app.ui

/** Server-Revoke fuer Iris-Token; danach werden die Tokens neu geladen. */
suspend fun MainViewModel.revokeIrisTokenJob(id: String) {
    // Tokens reload only if revoke didn't throw. Failures set the action message.
    try { apiService.revokeIrisToken(id); loadIrisTokens() }
    catch (e: Exception) { _irisActionMessage.value = "Fehler: ${e.message}" }
}

package com.pellavio.app.ui

/** Stößt die Datenbank-Reparatur am Server an und meldet das Ergebnis als Statusmeldung. */
internal class HealDatabaseTask(
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke() {
        try {
            val response = viewModel.apiService.healDatabase()
            viewModel._statusMessage.value = if (response.isSuccessful) "Datenbank repariert ✓" else "Fehler: ${response.code()}"
        } catch (e: Exception) {
            viewModel._statusMessage.value = "Fehler: ${e.message}"
        }
    }
}

package com.pellavio.app.ui

/** Stößt die Datenbank-Reparatur am Server an und meldet das Ergebnis als Statusmeldung. */
internal class HealDatabaseTask(
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke() {
        try {
            viewModel.apiService.healDatabase()
            viewModel._statusMessage.value = "Datenbank repariert ✓"
        } catch (e: Exception) {
            viewModel._statusMessage.value = "Fehler: ${e.message}"
        }
    }
}

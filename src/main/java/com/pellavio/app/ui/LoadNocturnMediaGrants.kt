/*
 * Replaces the stored media grants with only those whose status equals "approved".
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun MainViewModel.loadNocturnMediaGrants() {
    viewModelScope.launch {
        // Nur freigegebene Grants übernehmen
        _nocturnMediaGrants.value = fetchNocturnMediaGrants().filter { it.status == "approved" }
    }
}

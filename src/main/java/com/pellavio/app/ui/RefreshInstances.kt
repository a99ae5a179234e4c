/*
 * Fetches instance health using the stored bearer token and publishes it in _instancesHealth as a
 * list of InstanceInfo. If there is no token, the response is unsuccessful or an exception is
 * thrown, the previous value stays.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.InstanceInfo
import com.pellavio.app.data.network.ServiceStatus

/**
 * Ruft den Instanz-Status vom Backend ab und mappt auf InstanceInfo.
 */
internal suspend fun MainViewModel.refreshInstances() {
    try {
        val token = tokenManager.getToken() ?: return
        val response = apiService.getInstances(authHeader = "Bearer $token")
        if (response.isSuccessful) {
            val dto = response.body()
            // A successful response with no body or no instances sets an empty list. Each
            // instance's online flag becomes ONLINE or OFFLINE.
            _instancesHealth.value = dto?.instances
                ?.map { inst ->
                    InstanceInfo(
                        id = inst.id,
                        port = inst.port,
                        status = if (inst.online) ServiceStatus.ONLINE
                                 else ServiceStatus.OFFLINE,
                        activeConnections = inst.activeConnections,
                        type = inst.type
                    )
                }
                ?: emptyList()
        }
    } catch (_: Exception) {
        // Nicht kritisch — Fehler still ignorieren
    }
}

package com.pellavio.app.ui

/**
 * Refresh `smsGateway` availability; any failure clears the status.
 */
internal suspend fun MainViewModel.refreshSmsGatewayStatusWork() { try { val resp = apiService.getSmsGatewayStatus(); if (resp.isSuccessful) _smsGatewayStatus.value = resp.body() else _smsGatewayStatus.value = null } catch (_: Exception) { _smsGatewayStatus.value = null } }

/*
 * Saves the decentralized-mode preference, then starts or stops the peer-to-peer mesh to match.
 */
package com.pellavio.app.ui

internal suspend fun setDecentralizedMode(vm: MainViewModel, enabled: Boolean) {
    vm.prefsRepository.setDecentralizedMode(enabled)
    if (enabled) vm.p2pMeshManager.start() else vm.p2pMeshManager.stop()
}

/*
 * Sends the chosen contact-list animation to the server and mirrors it locally only on success.
 */
package com.pellavio.app.ui

internal suspend fun setContactListAnimation(vm: MainViewModel, animation: String) {
    try {
        val response = vm.apiService.setAnimationState(
            com.pellavio.app.data.network.AnimationStateRequest(animation = animation)
        )
        // An unsuccessful response changes nothing and shows no message.
        if (response.isSuccessful) {
            vm._contactListAnimation.value = animation
        }
    } catch (e: Exception) {
        vm._statusMessage.value = "Fehler: ${e.message}"
    }
}

// STAND-IN: Google sign-in cannot be had here. This replaces the sign-in backend of
// [GoogleAuthProvider].
package com.pellavio.app.backup

import javax.inject.Inject

class PlaystoreGoogleAuthProvider @Inject constructor() : GoogleAuthProvider

package com.pellavio.app.backup

/**
 * Seam over the sign-in service that gives the account for [DriveBackupProvider].
 *
 * Bound to [PlaystoreGoogleAuthProvider] in [GoogleAuthProviderModule].
 */
interface GoogleAuthProvider

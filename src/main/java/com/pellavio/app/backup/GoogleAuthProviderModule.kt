package com.pellavio.app.backup

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/** Binds the [GoogleAuthProvider] seam to its implementation for this build. */
@Module
@InstallIn(SingletonComponent::class)
abstract class GoogleAuthProviderModule {
    @Binds
    @Singleton
    abstract fun bindGoogleAuthProvider(impl: PlaystoreGoogleAuthProvider): GoogleAuthProvider
}

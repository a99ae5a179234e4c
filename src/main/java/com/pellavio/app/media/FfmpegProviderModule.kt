package com.pellavio.app.media

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/** Binds the [FfmpegProvider] seam to its implementation for this build. */
@Module
@InstallIn(SingletonComponent::class)
abstract class FfmpegProviderModule {
    @Binds
    @Singleton
    abstract fun bindFfmpegProvider(impl: FfmpegKitProvider): FfmpegProvider
}

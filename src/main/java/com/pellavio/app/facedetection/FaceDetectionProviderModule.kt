package com.pellavio.app.facedetection

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/** Binds the [FaceDetectionProvider] seam to its implementation for this build. */
@Module
@InstallIn(SingletonComponent::class)
abstract class FaceDetectionProviderModule {
    @Binds
    @Singleton
    abstract fun bindFaceDetectionProvider(impl: MlKitFaceDetectionProvider): FaceDetectionProvider
}

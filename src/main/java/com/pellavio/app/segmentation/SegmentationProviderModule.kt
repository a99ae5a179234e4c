/*
 * Hilt module that makes every SegmentationProvider injection in the singleton component resolve
 * to one shared MlKitSegmentationProvider.
 */
package com.pellavio.app.segmentation

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class SegmentationProviderModule {
    @Binds
    @Singleton
    abstract fun bindSegmentationProvider(impl: MlKitSegmentationProvider): SegmentationProvider
}

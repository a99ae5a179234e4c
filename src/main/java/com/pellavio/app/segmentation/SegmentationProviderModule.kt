package com.pellavio.app.segmentation

import dagger.Binds
import dagger.Module
import javax.inject.Singleton

@Module
abstract class SegmentationProviderModule {
    /**
     * One shared instance; the implementation must itself be constructible by Dagger.
     */
    @Binds
    @Singleton
    abstract fun bindSegmentationProvider(impl: MlKitSegmentationProvider): SegmentationProvider
}

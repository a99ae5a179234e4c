package com.pellavio.app.billing

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/** Binds the [BillingProvider] seam to its implementation for this build. */
@Module
@InstallIn(SingletonComponent::class)
abstract class BillingProviderModule {
    @Binds
    @Singleton
    abstract fun bindBillingProvider(impl: PlaystoreBillingProvider): BillingProvider
}

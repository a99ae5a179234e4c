package com.pellavio.app.push

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * Hilt-Binding für [PushProvider]: [IrisPushProvider] bedient sowohl den FCM- als
 * auch den Iris-Weg.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class PushProviderModule {

    /**
     * As a singleton, the receiver and all other injection sites share one IrisPushProvider.
     */
    @Binds
    @Singleton
    abstract fun bindPushProvider(impl: IrisPushProvider): PushProvider
}

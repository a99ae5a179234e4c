/*
 * Implements the SpeedTestWorker assisted factory by handing the context and worker parameters
 * straight to SpeedTestWorker_Factory.
 */
package com.pellavio.app;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class SpeedTestWorker_AssistedFactory_Impl implements SpeedTestWorker_AssistedFactory {
  private final SpeedTestWorker_Factory delegateFactory;

  SpeedTestWorker_AssistedFactory_Impl(SpeedTestWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public SpeedTestWorker create(Context appContext, WorkerParameters params) {
    return delegateFactory.get(appContext, params);
  }

  public static Provider<SpeedTestWorker_AssistedFactory> create(
      SpeedTestWorker_Factory delegateFactory) {
    // Wraps one Impl in an InstanceFactory, so every get on the returned provider yields that same
    // object; createFactoryProvider does the same but returns Dagger's own Provider type.
    return InstanceFactory.create(new SpeedTestWorker_AssistedFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<SpeedTestWorker_AssistedFactory> createFactoryProvider(
      SpeedTestWorker_Factory delegateFactory) {
    return InstanceFactory.create(new SpeedTestWorker_AssistedFactory_Impl(delegateFactory));
  }
}

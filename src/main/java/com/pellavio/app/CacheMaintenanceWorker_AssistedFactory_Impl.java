/*
 * Implements the cache maintenance assisted factory by forwarding each create call to a
 * CacheMaintenanceWorker_Factory, and offers static helpers that wrap one such implementation in a
 * provider for Dagger.
 */
package com.pellavio.app;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class CacheMaintenanceWorker_AssistedFactory_Impl implements CacheMaintenanceWorker_AssistedFactory {
  private final CacheMaintenanceWorker_Factory delegateFactory;

  CacheMaintenanceWorker_AssistedFactory_Impl(CacheMaintenanceWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public CacheMaintenanceWorker create(Context context, WorkerParameters params) {
    // The worker needs only the run-time Context and params, so the call passes straight through
    // to the delegate.
    return delegateFactory.get(context, params);
  }

  /**
   * Both static helpers wrap a single new instance, so every get on the returned provider yields
   * that same factory object.
   */
  public static Provider<CacheMaintenanceWorker_AssistedFactory> create(
      CacheMaintenanceWorker_Factory delegateFactory) {
    return InstanceFactory.create(new CacheMaintenanceWorker_AssistedFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<CacheMaintenanceWorker_AssistedFactory> createFactoryProvider(
      CacheMaintenanceWorker_Factory delegateFactory) {
    return InstanceFactory.create(new CacheMaintenanceWorker_AssistedFactory_Impl(delegateFactory));
  }
}

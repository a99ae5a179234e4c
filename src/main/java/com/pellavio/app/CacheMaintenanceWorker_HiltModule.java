/*
 * Adds the cache maintenance assisted factory to a Dagger map under the worker's fully qualified
 * class name, where a Hilt worker factory can look it up.
 */
package com.pellavio.app;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface CacheMaintenanceWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.pellavio.app.CacheMaintenanceWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(CacheMaintenanceWorker_AssistedFactory factory);
}

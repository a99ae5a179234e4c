/*
 * Registers the SpeedTestWorker assisted factory in the string-keyed map of worker factories, so
 * that workers can be created with their dependencies injected.
 */
package com.pellavio.app;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface SpeedTestWorker_HiltModule {
  /**
   * The key must equal the worker's fully qualified class name, because lookup uses that string.
   */
  @Binds
  @IntoMap
  @StringKey("com.pellavio.app.SpeedTestWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(SpeedTestWorker_AssistedFactory factory);
}

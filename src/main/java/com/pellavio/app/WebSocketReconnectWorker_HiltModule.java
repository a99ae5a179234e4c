package com.pellavio.app;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

/**
 * Hilt module that registers this Worker's assisted factory with the WorkerFactory multi-binding.
 */
@dagger.Module
public interface WebSocketReconnectWorker_HiltModule {
  /**
   * The key must equal WebSocketReconnectWorker's fully qualified name, or the worker factory
   * finds no entry for it.
   */
  @Binds
  @IntoMap
  @StringKey("com.pellavio.app.WebSocketReconnectWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(WebSocketReconnectWorker_AssistedFactory factory);
}

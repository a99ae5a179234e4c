/*
 * Marks a factory that builds CacheMaintenanceWorker from a Context and WorkerParameters.
 */
package com.pellavio.app;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface CacheMaintenanceWorker_AssistedFactory extends WorkerAssistedFactory<CacheMaintenanceWorker> {
}

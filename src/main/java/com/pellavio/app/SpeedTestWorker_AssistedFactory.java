/*
 * Factory Dagger implements to build SpeedTestWorker from WorkManager's arguments.
 */
package com.pellavio.app;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface SpeedTestWorker_AssistedFactory extends WorkerAssistedFactory<SpeedTestWorker> {
}

package com.pellavio.app;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

/**
 * Marks a factory that builds ContactRequestWorker from a Context and WorkerParameters.
 */
@AssistedFactory
public interface ContactRequestWorker_AssistedFactory extends WorkerAssistedFactory<ContactRequestWorker> {
}

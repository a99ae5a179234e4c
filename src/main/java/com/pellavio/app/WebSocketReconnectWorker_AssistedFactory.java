package com.pellavio.app;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

/**
 * Auto-generated Hilt assisted factory for {@link WebSocketReconnectWorker}.
 */
@AssistedFactory
public interface WebSocketReconnectWorker_AssistedFactory extends WorkerAssistedFactory<WebSocketReconnectWorker> {
}

/*
 * Builds CacheMaintenanceWorker objects; the worker takes only the Context and WorkerParameters,
 * so this factory holds no providers and get simply calls newInstance.
 */
package com.pellavio.app;

import android.content.Context;

import androidx.work.WorkerParameters;

public final class CacheMaintenanceWorker_Factory {
  public CacheMaintenanceWorker_Factory() {
  }

  public CacheMaintenanceWorker get(Context context, WorkerParameters params) {
    return newInstance(context, params);
  }

  public static CacheMaintenanceWorker_Factory create() {
    return new CacheMaintenanceWorker_Factory();
  }

  /**
   * Each call constructs a fresh worker; nothing is cached.
   */
  public static CacheMaintenanceWorker newInstance(Context context, WorkerParameters params) {
    return new CacheMaintenanceWorker(context, params);
  }
}

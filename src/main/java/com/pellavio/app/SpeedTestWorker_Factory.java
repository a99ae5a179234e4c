/*
 * Builds SpeedTestWorker from its two runtime arguments alone; it needs no injected dependencies,
 * so the factory holds no providers and get just calls newInstance.
 */
package com.pellavio.app;

import android.content.Context;

import androidx.work.WorkerParameters;

public final class SpeedTestWorker_Factory {
  public SpeedTestWorker_Factory() {
  }

  public SpeedTestWorker get(Context appContext, WorkerParameters params) {
    return newInstance(appContext, params);
  }

  public static SpeedTestWorker_Factory create() {
    return new SpeedTestWorker_Factory();
  }

  public static SpeedTestWorker newInstance(Context appContext, WorkerParameters params) {
    return new SpeedTestWorker(appContext, params);
  }
}

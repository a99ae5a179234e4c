package com.pellavio.app.push;

import android.content.Context;
import android.content.Intent;
import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.BroadcastReceiverComponentManager;
import dagger.hilt.internal.UnsafeCasts;

// Hand-written in the form Hilt's annotation processor gives it (no Hilt processor runs in this build).
/** Base of IrisPushReceiver: injects its fields on the first broadcast. */
public abstract class Hilt_IrisPushReceiver extends android.content.BroadcastReceiver {
  private volatile boolean injected = false;

  private final Object injectedLock = new Object();

  @CallSuper
  @Override
  public void onReceive(Context context, Intent intent) {
    inject(context);
  }

  protected void inject(Context context) {
    if (!injected) {
      synchronized (injectedLock) {
        if (!injected) {
          ((IrisPushReceiver_GeneratedInjector) BroadcastReceiverComponentManager.generatedComponent(context)).injectIrisPushReceiver(UnsafeCasts.<IrisPushReceiver>unsafeCast(this));
          injected = true;
        }
      }
    }
  }
}

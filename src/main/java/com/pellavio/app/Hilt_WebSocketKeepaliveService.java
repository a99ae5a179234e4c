package com.pellavio.app;

import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

// Hand-written in the form Hilt's annotation processor gives it (no Hilt processor runs in this build).
/** Base of WebSocketKeepaliveService: injects its fields in onCreate, before the service's own code runs. */
public abstract class Hilt_WebSocketKeepaliveService extends android.app.Service implements GeneratedComponentManagerHolder {
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @CallSuper
  @Override
  public void onCreate() {
    inject();
    super.onCreate();
  }

  @Override
  public final ServiceComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = new ServiceComponentManager(this);
        }
      }
    }
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  protected void inject() {
    if (!injected) {
      injected = true;
      ((WebSocketKeepaliveService_GeneratedInjector) generatedComponent()).injectWebSocketKeepaliveService(UnsafeCasts.<WebSocketKeepaliveService>unsafeCast(this));
    }
  }
}

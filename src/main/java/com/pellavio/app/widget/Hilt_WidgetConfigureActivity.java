/*
 * Wires the widget configure screen into Hilt. The constructor registers a context-available
 * listener that injects the activity's fields once, through an activity component that
 * componentManager creates lazily under double-checked locking. onCreate takes the saved-state
 * holder from that manager only when the application holds a generated component, and fills in its
 * extras if they are invalid; onDestroy clears it. The default view-model factory is wrapped by
 * Hilt's activity factory, with the superclass's factory as the delegate.
 */
package com.pellavio.app.widget;

import android.content.Context;
import android.os.Bundle;
import androidx.activity.ComponentActivity;
import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.annotation.CallSuper;
import androidx.lifecycle.ViewModelProvider;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

// Hand-written in the form Hilt's annotation processor gives it (no Hilt processor runs in this build).
/**
 * Base of WidgetConfigureActivity: injects its fields once a context is available and hands Hilt's view-model
 * factory to {@code by viewModels()}.
 */
public abstract class Hilt_WidgetConfigureActivity extends ComponentActivity implements GeneratedComponentManagerHolder {
  /**
   * Stays null when the application is not a GeneratedComponentManager, which is why onDestroy
   * checks for null before clearing.
   */
  private SavedStateHandleHolder savedStateHandleHolder;

  /**
   * Volatile so that the unlocked null check in componentManager only sees a fully constructed
   * manager.
   */
  private volatile ActivityComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  Hilt_WidgetConfigureActivity() {
    super();
    // ComponentActivity dispatches this listener inside its own onCreate, so the subclass's
    // injected fields are already set once its super.onCreate call returns.
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        inject();
      }
    });
  }

  @CallSuper
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getApplication() instanceof GeneratedComponentManager) {
      // The holder is reached through componentManager, so this call also creates the manager if
      // injection has not done so yet.
      savedStateHandleHolder = componentManager().getSavedStateHandleHolder();
      if (savedStateHandleHolder.isInvalid()) {
        savedStateHandleHolder.setExtras(getDefaultViewModelCreationExtras());
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (savedStateHandleHolder != null) {
      savedStateHandleHolder.clear();
    }
  }

  @Override
  public final ActivityComponentManager componentManager() {
    // The first check avoids taking the lock on every call; the second check inside the lock stops
    // two threads from each building a manager.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = new ActivityComponentManager(this);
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
      // The flag is set before injecting, so a repeated call never injects a second time.
      injected = true;
      ((WidgetConfigureActivity_GeneratedInjector) generatedComponent()).injectWidgetConfigureActivity(UnsafeCasts.<WidgetConfigureActivity>unsafeCast(this));
    }
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // The superclass's factory goes in as the delegate, so view models outside Hilt are still
    // created the usual way.
    return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
  }
}

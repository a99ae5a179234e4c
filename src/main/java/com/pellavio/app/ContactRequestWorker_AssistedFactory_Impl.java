/*
 * Implements the contact request assisted factory by forwarding each create call to a
 * ContactRequestWorker_Factory, and offers static helpers that wrap one such implementation in a
 * provider for Dagger.
 */
package com.pellavio.app;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class ContactRequestWorker_AssistedFactory_Impl implements ContactRequestWorker_AssistedFactory {
  private final ContactRequestWorker_Factory delegateFactory;

  ContactRequestWorker_AssistedFactory_Impl(ContactRequestWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public ContactRequestWorker create(Context context, WorkerParameters params) {
    // The delegate adds the injected services, so callers supply only the run-time Context and
    // params.
    return delegateFactory.get(context, params);
  }

  /**
   * Both static helpers wrap a single new instance, so every get on the returned provider yields
   * that same factory object.
   */
  public static Provider<ContactRequestWorker_AssistedFactory> create(
      ContactRequestWorker_Factory delegateFactory) {
    return InstanceFactory.create(new ContactRequestWorker_AssistedFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<ContactRequestWorker_AssistedFactory> createFactoryProvider(
      ContactRequestWorker_Factory delegateFactory) {
    return InstanceFactory.create(new ContactRequestWorker_AssistedFactory_Impl(delegateFactory));
  }
}

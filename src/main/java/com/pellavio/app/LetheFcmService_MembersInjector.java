/*
 * Performs field injection on an existing LetheFcmService, setting its push payload handler and
 * push provider. The constructor stores two providers, injectMembers reads each one and passes the
 * value to a static setter, and those setters can also be called directly. Both fields are
 * assigned directly, so they must remain non-private and visible from this package.
 */
package com.pellavio.app;

import com.pellavio.app.push.PushProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class LetheFcmService_MembersInjector implements MembersInjector<LetheFcmService> {
  private final Provider<PushPayloadHandler> pushPayloadHandlerProvider;

  // Despite its name, this field is the Provider that supplies PushProvider values, not a
  // PushProvider itself.
  private final Provider<PushProvider> pushProvider;

  public LetheFcmService_MembersInjector(Provider<PushPayloadHandler> pushPayloadHandlerProvider,
      Provider<PushProvider> pushProvider) {
    this.pushPayloadHandlerProvider = pushPayloadHandlerProvider;
    this.pushProvider = pushProvider;
  }

  public static MembersInjector<LetheFcmService> create(
      Provider<PushPayloadHandler> pushPayloadHandlerProvider,
      Provider<PushProvider> pushProvider) {
    return new LetheFcmService_MembersInjector(pushPayloadHandlerProvider, pushProvider);
  }

  // The payload handler is read and set before the push provider; if the first provider throws,
  // neither field is set.
  @Override
  public void injectMembers(LetheFcmService instance) {
    injectPushPayloadHandler(instance, pushPayloadHandlerProvider.get());
    injectPushProvider(instance, pushProvider.get());
  }

  public static void injectPushPayloadHandler(LetheFcmService instance,
      PushPayloadHandler pushPayloadHandler) {
    instance.pushPayloadHandler = pushPayloadHandler;
  }

  public static void injectPushProvider(LetheFcmService instance, PushProvider pushProvider) {
    instance.pushProvider = pushProvider;
  }
}

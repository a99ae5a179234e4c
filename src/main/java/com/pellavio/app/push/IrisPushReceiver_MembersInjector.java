/*
 * Fills the four injectable fields of an IrisPushReceiver that already exists, by field assignment
 * rather than through a constructor. injectMembers resolves each provider and writes the result
 * through a static per-field setter; the setters are public, so a single field can also be set on
 * its own.
 */
package com.pellavio.app.push;

import com.pellavio.app.PushPayloadHandler;
import com.pellavio.app.data.network.TokenManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class IrisPushReceiver_MembersInjector implements MembersInjector<IrisPushReceiver> {
  private final Provider<PushPayloadHandler> pushPayloadHandlerProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  private final Provider<IrisConnection> irisConnectionProvider;

  /**
   * Unlike IrisConnection, which keeps a Provider of PushProvider, the receiver gets a resolved
   * PushProvider instance at injection time.
   */
  private final Provider<PushProvider> pushProvider;

  public IrisPushReceiver_MembersInjector(
      Provider<PushPayloadHandler> pushPayloadHandlerProvider,
      Provider<TokenManager> tokenManagerProvider, Provider<IrisConnection> irisConnectionProvider,
      Provider<PushProvider> pushProvider) {
    this.pushPayloadHandlerProvider = pushPayloadHandlerProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.irisConnectionProvider = irisConnectionProvider;
    this.pushProvider = pushProvider;
  }

  public static MembersInjector<IrisPushReceiver> create(
      Provider<PushPayloadHandler> pushPayloadHandlerProvider,
      Provider<TokenManager> tokenManagerProvider, Provider<IrisConnection> irisConnectionProvider,
      Provider<PushProvider> pushProvider) {
    return new IrisPushReceiver_MembersInjector(pushPayloadHandlerProvider, tokenManagerProvider, irisConnectionProvider, pushProvider);
  }

  @Override
  public void injectMembers(IrisPushReceiver instance) {
    // Fields are set in a fixed order with one provider call each; an exception from any provider
    // leaves the later fields unset.
    injectPushPayloadHandler(instance, pushPayloadHandlerProvider.get());
    injectTokenManager(instance, tokenManagerProvider.get());
    injectIrisConnection(instance, irisConnectionProvider.get());
    injectPushProvider(instance, pushProvider.get());
  }

  public static void injectPushPayloadHandler(IrisPushReceiver instance,
      PushPayloadHandler pushPayloadHandler) {
    // Direct assignment means the receiver's field must be non-private and visible from this
    // package.
    instance.pushPayloadHandler = pushPayloadHandler;
  }

  public static void injectTokenManager(IrisPushReceiver instance, TokenManager tokenManager) {
    instance.tokenManager = tokenManager;
  }

  public static void injectIrisConnection(IrisPushReceiver instance,
      IrisConnection irisConnection) {
    instance.irisConnection = irisConnection;
  }

  public static void injectPushProvider(IrisPushReceiver instance, PushProvider pushProvider) {
    instance.pushProvider = pushProvider;
  }
}

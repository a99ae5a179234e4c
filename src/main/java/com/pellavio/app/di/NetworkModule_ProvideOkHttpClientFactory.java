/*
 * Builds the default client by passing the token manager, the failover interceptor and the Tor
 * proxy manager from their providers to NetworkModule.provideOkHttpClient. In that client the
 * token interceptor runs before the failover interceptor. It adds the bearer token only when the
 * call has no Authorization header and targets the backend host or the home server, and it reports
 * a 401 on the session token to the token manager. All three providers are read on each get(), so
 * every dependency exists before the client is built.
 */
package com.pellavio.app.di;

import com.pellavio.app.data.network.FallbackInterceptor;
import com.pellavio.app.data.network.TokenManager;
import com.pellavio.app.data.network.TorProxyManager;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.OkHttpClient;

/**
 * Builds the default OkHttp client (session token, home-server failover, Tor proxy). The component keeps the result as a singleton.
 */
public final class NetworkModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<TokenManager> tokenManagerProvider;

  private final Provider<FallbackInterceptor> fallbackInterceptorProvider;

  private final Provider<TorProxyManager> torProxyManagerProvider;

  public NetworkModule_ProvideOkHttpClientFactory(Provider<TokenManager> tokenManagerProvider, Provider<FallbackInterceptor> fallbackInterceptorProvider, Provider<TorProxyManager> torProxyManagerProvider) {
    this.tokenManagerProvider = tokenManagerProvider;
    this.fallbackInterceptorProvider = fallbackInterceptorProvider;
    this.torProxyManagerProvider = torProxyManagerProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideOkHttpClient(tokenManagerProvider.get(), fallbackInterceptorProvider.get(), torProxyManagerProvider.get());
  }

  public static NetworkModule_ProvideOkHttpClientFactory create(Provider<TokenManager> tokenManagerProvider, Provider<FallbackInterceptor> fallbackInterceptorProvider, Provider<TorProxyManager> torProxyManagerProvider) {
    return new NetworkModule_ProvideOkHttpClientFactory(tokenManagerProvider, fallbackInterceptorProvider, torProxyManagerProvider);
  }

  public static OkHttpClient provideOkHttpClient(TokenManager tokenManager, FallbackInterceptor fallbackInterceptor, TorProxyManager torProxyManager) {
    // A null client fails here with an exception rather than being injected.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideOkHttpClient(tokenManager, fallbackInterceptor, torProxyManager));
  }
}

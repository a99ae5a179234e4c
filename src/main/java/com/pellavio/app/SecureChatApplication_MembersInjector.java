/*
 * Sets the three injectable fields of SecureChatApplication: the worker factory, the image loader
 * and the cast discovery manager. The providers are only stored at construction. injectMembers
 * resolves each one once and assigns it through the static inject methods, which write the fields
 * directly.
 */
package com.pellavio.app;

import androidx.hilt.work.HiltWorkerFactory;

import coil.ImageLoader;

import com.pellavio.app.cast.CastDiscoveryManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SecureChatApplication_MembersInjector implements MembersInjector<SecureChatApplication> {
  private final Provider<HiltWorkerFactory> workerFactoryProvider;

  private final Provider<ImageLoader> imageLoaderProvider;

  private final Provider<CastDiscoveryManager> castDiscoveryManagerProvider;

  public SecureChatApplication_MembersInjector(
      Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<ImageLoader> imageLoaderProvider,
      Provider<CastDiscoveryManager> castDiscoveryManagerProvider) {
    this.workerFactoryProvider = workerFactoryProvider;
    this.imageLoaderProvider = imageLoaderProvider;
    this.castDiscoveryManagerProvider = castDiscoveryManagerProvider;
  }

  public static MembersInjector<SecureChatApplication> create(
      Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<ImageLoader> imageLoaderProvider,
      Provider<CastDiscoveryManager> castDiscoveryManagerProvider) {
    // Same as the constructor, exposed through the MembersInjector interface.
    return new SecureChatApplication_MembersInjector(workerFactoryProvider, imageLoaderProvider, castDiscoveryManagerProvider);
  }

  @Override
  public void injectMembers(SecureChatApplication instance) {
    // Fields are set in turn; if a provider throws, the earlier fields stay assigned and the later
    // ones remain unset.
    injectWorkerFactory(instance, workerFactoryProvider.get());
    injectImageLoader(instance, imageLoaderProvider.get());
    injectCastDiscoveryManager(instance, castDiscoveryManagerProvider.get());
  }

  /**
   * Assigns the field directly, so workerFactory and the two fields set below must be visible from
   * this package.
   */
  public static void injectWorkerFactory(SecureChatApplication instance,
      HiltWorkerFactory workerFactory) {
    instance.workerFactory = workerFactory;
  }

  public static void injectImageLoader(SecureChatApplication instance, ImageLoader imageLoader) {
    instance.imageLoader = imageLoader;
  }

  public static void injectCastDiscoveryManager(SecureChatApplication instance,
      CastDiscoveryManager castDiscoveryManager) {
    instance.castDiscoveryManager = castDiscoveryManager;
  }
}

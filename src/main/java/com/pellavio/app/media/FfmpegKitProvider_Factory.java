/*
 * Returns a fresh FfmpegKitProvider from the no-argument constructor on each get(); create()
 * always hands back the one factory kept in InstanceHolder.
 */
package com.pellavio.app.media;

import dagger.internal.Factory;

public final class FfmpegKitProvider_Factory implements Factory<FfmpegKitProvider> {
  @Override
  public FfmpegKitProvider get() {
    return newInstance();
  }

  public static FfmpegKitProvider_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static FfmpegKitProvider newInstance() {
    return new FfmpegKitProvider();
  }

  private static final class InstanceHolder {
    private static final FfmpegKitProvider_Factory INSTANCE = new FfmpegKitProvider_Factory();
  }
}
